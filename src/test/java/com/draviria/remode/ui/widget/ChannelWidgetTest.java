/*
 * Places the channel-grid widget through Robolectric's widget manager and plays the launcher's
 * part by loading the rows of the remote views service into the grid. It checks whether each row
 * shows a name or a logo, that taps switch channel only once connected, and that a new channel
 * leads to the refresh broadcast. A second test enables the dark and light providers, disables the
 * dark one, and checks that a new channel still brings the refresh broadcast. After every test,
 * tearDown sends the disabled broadcast to the dark provider, so its channel observer does not
 * outlive the test.
 */
package com.draviria.remode.ui.widget;

import static com.draviria.remode.Host.app;
import static com.draviria.remode.Host.press;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.draviria.remode.Host;
import com.draviria.remode.phone.R;
import com.draviria.standin.tv.StandInTv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayOutputStream;

/** The channel-grid widget, its rows from the channel list, taps and refresh. */
@RunWith(RobolectricTestRunner.class)
public class ChannelWidgetTest {
    /**
     * Null until startTv returns, hence the guard in tearDown.
     */
    private StandInTv tv;

    @After
    public void tearDown() {
        if (tv != null) {
            tv.stop();
        }
        // As when the last channel widget is removed: its channel observer goes.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app(), DarkChannelWidgetProvider.class));
        // Runs the queued disable broadcast on the main looper so the observer is gone before the
        // next test starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void gridListsTheChannelsAndATapSwitchesChannel() throws Exception {
        tv = Host.startTv("127.0.5.1");
        Host.addChannel("One", "12", 0);
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        // An 8×8 bitmap compressed to PNG gives a logo that decodes as an image, so the second row
        // has to show it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, logo);
        Host.addChannel("Two", "7", 1, logo.toByteArray());

        // The home-screen widget, and the grid's rows as the host gets them from the service.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // createWidget binds a new id to the provider, runs its update and inflates the given
        // layout; the grid inside it is what the launcher would fill.
        int id = widgets.createWidget(DarkChannelWidgetProvider.class, R.layout.smarttv_dark_channel_widget);
        AdapterView<?> grid = widgets.getViewFor(id).findViewById(R.id.channel_grid);
        // The factory is obtained the way the launcher gets it: from the service, with the widget
        // id as an intent extra.
        RemoteViewsFactory factory = Robolectric.buildService(SmartTVWidgetRemoteViewService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate loads the channels, so it has to run before getCount, which then gives 2.
        factory.onCreate();
        assertEquals(2, factory.getCount());
        // The host puts the factory's rows, marked as collection items, into the widget's grid.
        ((GridView) grid).setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convert, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Marks the row as a collection item, as the launcher does for the rows it
                // applies, so the row's click setup applies as for a grid item.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(app(), parent);
            }
        });
        // Measuring and laying out at 480×480 makes the grid create its child views, without which
        // getChildAt would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 480);
        View one = grid.getChildAt(0);
        View two = grid.getChildAt(1);
        // A channel without a logo shows its name; one with a logo shows the logo.
        assertEquals("One", ((TextView) one.findViewById(R.id.channel_name)).getText().toString());
        assertEquals(View.VISIBLE, one.findViewById(R.id.channel_name).getVisibility());
        assertEquals(View.VISIBLE, two.findViewById(R.id.channel_logo).getVisibility());
        // The name is hidden behind the logo as INVISIBLE, not GONE, so it still keeps its space
        // in the row.
        assertEquals(View.INVISIBLE, two.findViewById(R.id.channel_name).getVisibility());

        // Not connected and no TV saved: a tap is dropped.
        assertEquals(emptyList(), press(tv, () -> grid.performItemClick(one, 0, 0)));

        Host.connect(tv);
        // The second row, position 1, holds channel 7, so the tap sends its digit key and then
        // ENTER.
        assertEquals(asList("KEY_7", "KEY_ENTER"), press(tv, () -> grid.performItemClick(two, 1, 1)));
        // The volume button sits on the widget view itself, outside the grid.
        assertEquals(asList("KEY_VOLUP"), press(tv, () -> widgets.getViewFor(id).findViewById(R.id.widget_vol_up).performClick()));

        // A new channel makes the widget refresh its grid.
        Host.addChannel("Three", "30", 2);
        // The test waits for REFRESH_ACTION among all broadcasts the app has sent, as the
        // provider's reaction to the new channel.
        assertTrue(Host.await(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(intent -> ChannelWidgetProvider.REFRESH_ACTION.equals(intent.getAction())), 5000));
        // Called directly here, as the host would on refresh; the factory reloads and now counts 3
        // channels.
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        // Releases the factory once the test is done with it.
        factory.onDestroy();
    }

    @Test
    public void lightGridsStillRefreshOnceTheLastDarkOneIsRemoved() throws Exception {
        // Both kinds placed, then the last dark channel widget removed, as the system tells the providers.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app(), DarkChannelWidgetProvider.class));
        // After the light provider is enabled as well, disabling the dark one leaves only light
        // widgets; the test checks that a new channel still leads to a refresh.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app(), LightChannelWidgetProvider.class));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app(), DarkChannelWidgetProvider.class));
        // Delivers the three queued broadcasts in the order they were sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Host.addChannel("One", "12", 0);
        assertTrue(Host.await(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(intent -> ChannelWidgetProvider.REFRESH_ACTION.equals(intent.getAction())), 5000));
        // Disables the light provider too, so neither kind stays enabled; tearDown then disables
        // the dark one again.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app(), LightChannelWidgetProvider.class));
    }
}
