package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ozserver.OzServer;

/**
 * Starts the stand-in server for each test and the app as Android would, and waits on the main
 * looper for what the app fetches in the background.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected OzServer server;
    protected ActivityController<OzBargainActivity> controller;
    protected OzBargainActivity activity;

    @Before
    public void startServer() throws Exception {
        String data = System.getProperty("ozb.data", "");
        server = new OzServer(data.isEmpty() ? "stubs/server/deals.txt" : data);
        server.start(System.getProperty("ozb.keystore"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected OzBargainActivity startApp() {
        // as on a phone: no list keeps a keyboard selection that scrolls it to its footer
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(OzBargainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Opens a deal of the "Popular Deals" page the way a user does: a tap on its row. */
    protected Widget_Description openDeal(String id) {
        Fragment_Home home = tab(0);
        waitUntil("front page", () -> home.items.size() > 1);
        settle();
        for (int i = 0; i < home.buttons.getChildCount(); i++) {
            TextView b = home.buttons.getChildAt(i).findViewById(R.id.button);
            if (b.getText().toString().equals("Popular Deals")) b.performClick();
        }
        waitUntil("popular deals", () -> home.items.stream().anyMatch(item -> item.getId().equals(id)));
        int position = home.items.indexOf(home.items.stream().filter(item -> item.getId().equals(id)).findFirst().get());
        home.arrayAdapter.getView(position, null, home.lstTest).findViewById(R.id.layout_default)
                .findViewById(R.id.clickOpenFull).performClick();
        Widget_Description details = activity.descriptionLoader;
        waitUntil("the deal", () -> details.isViewing.endsWith("/node/" + id)
                && activity.scrollUpContent_description.getVisibility() == View.VISIBLE);
        return details;
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued work and requests already sent settle. */
    protected void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment_Base> T tab(int index) {
        return (T) activity.allTabsCollection.createFragment(index);
    }

    /** What a pull on the list does: the refresh listener of the SwipeRefreshLayout under root. */
    protected static void pullToRefresh(View root) throws Exception {
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipeContainer);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The top bar button under buttons whose label, trimmed, is label. */
    protected static TextView topButton(ViewGroup buttons, String label) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView b = buttons.getChildAt(i).findViewById(R.id.button);
            if (b.getText().toString().trim().equals(label)) return b;
        }
        throw new AssertionError("no button " + label);
    }

    /** Texts of the visible views with this id under root, in layout order. */
    protected static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
        }
    }
}
