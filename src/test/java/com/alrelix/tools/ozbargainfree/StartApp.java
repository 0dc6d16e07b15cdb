/*
 * Waits until the home tab has both deal data and laid-out rows, then writes each deal row's
 * title, poster and votes as text. It then draws the whole window into a bitmap under
 * Robolectric's native graphics mode on a 360x640dp screen.
 */
package com.alrelix.tools.ozbargainfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the host's part only. Starts the stand-in server, launches the app,
 * waits for the home tab's first page of deals, prints the screen and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        startApp();
        Fragment_Home home = tab(0);
        // items fills before the rows are laid out, so both counts are checked, and requiring more
        // than one skips the lone ad row.
        waitUntil("the front page", () -> home.items.size() > 1 && home.lstTest.getChildCount() > 1);
        settle();
        // The labels follow tab order, and a sixth tab would index past the end of this array.
        String[] names = {"home", "search", "saved", "notifications", "profile"};
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            screen.append(' ').append(names[i]).append(activity.tabLayout.getSelectedTabPosition() == i ? " (selected)" : "");
        }
        screen.append("\nPage: ").append(home.pageTitle.getText());
        for (int i = 0; i < home.lstTest.getChildCount(); i++) {
            View row = home.lstTest.getChildAt(i);
            // The ad row has no BigText, so it is skipped.
            if (texts(row, R.id.BigText).isEmpty()) continue;
            // VoteUp and VoteDown texts are joined because texts() returns a list.
            screen.append("\n- ").append(texts(row, R.id.BigText).get(0)).append(" | by ").append(texts(row, R.id.User).get(0).trim())
                    .append(" | votes +").append(String.join("", texts(row, R.id.VoteUp))).append(" -").append(String.join("", texts(row, R.id.VoteDown)));
        }
        System.out.println(screen);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing gives real pixels only because of the NATIVE GraphicsMode set on the class.
        decor.draw(new Canvas(bitmap));
        // Throws FileNotFoundException if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
