package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startShowsFiveTabsAndTheFrontPage() {
        startApp();
        assertEquals(5, activity.tabLayout.getTabCount());
        Fragment_Home home = tab(0);
        waitUntil("front page", () -> home.items.size() > 1);
        System.out.println(texts(activity.findViewById(android.R.id.content), R.id.BigText));
    }
}
