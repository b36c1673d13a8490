package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

public class SessionManager {
	public SessionManager(Context c) {
		File cacheDir = d.f.a.c.e_2.a(c);

		d.f.a.b.e_2.b_2 config = new d.f.a.b.e_2.b_2(c);
		config.F(480, 800);
		config.x(480, 800, null);
		config.J(3);
		config.K(4);
		config.I(d.f.a.b.j.g_2.FIFO);
		config.v();
		config.E(new d.f.a.a.b.b.b_2(1024 * 1024 * 2));
		config.G(1024 * 1024 * 2);
		config.H(13);
		config.w(new d.f.a.a.a.b.b_2(cacheDir));
		config.A(50 * 1024 * 1024);
		config.y(100);
		config.z(new d.f.a.a.a.c.b_2());
		config.C(new d.f.a.b.m.a(c));
		config.B(new d.f.a.b.k.a(false));
		config.u(d.f.a.b.c_2.t());
		config.L();
		d.f.a.b.e_2 configuration = config.t();

		d.f.a.b.d_2.f().g(configuration);
	}
        
        public void displayDrawable(int drawableResource, ImageView drawableImg) {
            String drawableUri = "drawable://" + drawableResource;
            d.f.a.b.d_2.f().c(drawableUri, drawableImg);
        }
        
        
        public Bitmap loadDrawable(int drawableResource) {
            try {
                String drawableUri = "drawable://" + drawableResource;
                return d.f.a.b.d_2.f().j(drawableUri);
            } catch (Exception ex) {
                Log.e("loadImage", ex.getMessage());
                return null;
            }
        }
        
}
