/*
 * Reads a saved Google sign-in account from the private "com.google.android.gms.signin"
 * preferences file. getInstance lazily creates one shared Storage under the static lock, and every
 * later call returns that same instance. getSavedDefaultGoogleSignInAccount does two lookups under
 * the instance lock: first it reads an account id stored under "defaultGoogleSignInAccount", then
 * it reads the account JSON stored under a key built from that id. Each step that finds nothing,
 * or any JSON that fails to parse, gives null.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

/**
 * Singleton reader for the "com.google.android.gms.signin" preferences file. The static lock sLk
 * guards the shared instance sStore, and the instance lock mLk guards reads from mPrefs.
 */
public class Storage
{

    private static final Lock sLk = new ReentrantLock();
    @GuardedBy("sLk")
    private static Storage sStore;
    private final Lock mLk = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences mPrefs;

    private Storage(Context context)
    {
        mPrefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; it is reduced to its application context, so the
     * long-lived singleton does not hold on to an activity.
     */
    public static Storage getInstance(Context context)
    {
        Preconditions.checkNotNull(context);
        sLk.lock();
        try
        {
            if (sStore == null)
            {
                sStore = new Storage(context.getApplicationContext());
            }
            return sStore;
        }
        finally
        {
            sLk.unlock();
        }
    }

    /**
     * Builds keys of the form "prefix:suffix", e.g. ("googleSignInAccount", "123") gives
     * "googleSignInAccount:123"; String.valueOf makes the capacity come out right even for a null
     * part, which appends as "null".
     */
    private static String storeKey(String prefix, String suffix)
    {
        int prefixLength = String.valueOf(prefix).length();
        int suffixLength = String.valueOf(suffix).length();
        return (new StringBuilder(prefixLength + 1 + suffixLength)).append(prefix).append(":").append(suffix).toString();
    }

    @Nullable
    private final GoogleSignInAccount getGoogleSignInAccount(String id)
    {
        // A null or empty id, such as a missing default entry, ends the lookup before any key is
        // built.
        if (TextUtils.isEmpty(id))
        {
            return null;
        }
        String json = getFromStore(storeKey("googleSignInAccount", id));
        if (json != null)
        {
            try
            {
                return GoogleSignInAccount.zab(json);
            }
            catch (JSONException e)
            {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private final String getFromStore(String key)
    {
        mLk.lock();
        try
        {
            // The key parameter is reused to hold the stored value, which is null when the key is
            // absent.
            key = mPrefs.getString(key, null);
        }
        finally
        {
            mLk.unlock();
        }
        return key;
    }

    @Nullable
    public GoogleSignInAccount getSavedDefaultGoogleSignInAccount()
    {
        return getGoogleSignInAccount(getFromStore("defaultGoogleSignInAccount"));
    }
}
