/*
 * Checks that cookies added through one Object_CookieStore are seen by a new instance, that
 * expired ones are gone on reload, and that a removal and a max-age 0 cookie are saved too.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.net.HttpCookie;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final URI site = URI.create("https://www.ozbargain.com.au/user/");

    private static HttpCookie cookie(String name, long maxAge) {
        // Parses a Set-Cookie header with path / and a leading-dot domain, as a server sends it.
        return HttpCookie.parse("Set-Cookie: " + name + "=v; Path=/; Domain=.ozbargain.com.au; Max-Age=" + maxAge).get(0);
    }

    @Test
    public void cookiesOutliveTheStoreUntilTheyExpire() throws Exception {
        Object_CookieStore store = new Object_CookieStore(context);
        store.add(site, cookie("SESS", 3600));
        store.add(site, cookie("SHORT", 1));
        store.add(site, cookie("SESSION_ONLY", -1));
        // The new store reads the shared setting; its Domain attribute lets all three match a bare
        // host at another path.
        assertEquals(3, new Object_CookieStore(context).get(URI.create("https://ozbargain.com.au/node/1")).size());

        // Just over the one second that SHORT lives.
        Thread.sleep(1100);
        Object_CookieStore reloaded = new Object_CookieStore(context);
        assertEquals("[SESS=v, SESSION_ONLY=v]", reloaded.get(site).toString());

        reloaded.remove(site, reloaded.get(site).get(0));
        assertEquals("[SESSION_ONLY=v]", new Object_CookieStore(context).get(site).toString());
        // A max-age 0 cookie deletes the stored one with the same name, domain and path.
        reloaded.add(site, cookie("SESSION_ONLY", 0));
        assertEquals(0, new Object_CookieStore(context).getCookies().size());
    }
}
