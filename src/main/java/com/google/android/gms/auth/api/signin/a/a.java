package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.o;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

/**
 * Singleton reader for the "com.google.android.gms.signin" preferences file. The static lock c
 * guards the shared instance d, and the instance lock a guards reads from b.
 */
public class a
{

    private static final Lock c = new ReentrantLock();
    @GuardedBy("sLk")
    private static a d;
    private final Lock a = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences b;

    private a(Context context)
    {
        b = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static a a(Context context)
    {
        o.g(context);
        c.lock();
        try
        {
            if (d == null)
            {
                // Only the application context is kept, so the long-lived singleton never holds on
                // to the caller's activity.
                d = new a(context.getApplicationContext());
            }
            return d;
        }
        finally
        {
            c.unlock();
        }
    }

    private static String c(String prefix, String suffix)
    {
        int prefixLength = String.valueOf(prefix).length();
        int suffixLength = String.valueOf(suffix).length();
        // Builds "prefix:suffix". For example, ("googleSignInAccount", "42") gives
        // "googleSignInAccount:42". The builder is sized exactly, and a null part is counted as
        // the four characters of "null".
        return (new StringBuilder(prefixLength + 1 + suffixLength)).append(prefix).append(":").append(suffix).toString();
    }

    @Nullable
    private final GoogleSignInAccount d(String id)
    {
        // A null or empty id returns null without touching preferences.
        if (TextUtils.isEmpty(id))
        {
            return null;
        }
        String json = e(c("googleSignInAccount", id));
        if (json != null)
        {
            try
            {
                return GoogleSignInAccount.l(json);
            }
            catch (JSONException e)
            {
                // Stored JSON that cannot be parsed gives null instead of an exception.
                return null;
            }
        }
        return null;
    }

    @Nullable
    private final String e(String key)
    {
        a.lock();
        try
        {
            key = b.getString(key, null);
        }
        finally
        {
            a.unlock();
        }
        return key;
    }

    @Nullable
    public GoogleSignInAccount b()
    {
        // This is a two-step lookup. The default key holds an id, and that id selects the account
        // entry.
        return d(e("defaultGoogleSignInAccount"));
    }
}
