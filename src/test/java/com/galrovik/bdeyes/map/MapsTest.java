package com.galrovik.bdeyes.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.galrovik.bdeyes.BackendTestBase;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.map.bean.Trail;
import com.galrovik.bdeyes.model.Users;
import com.galrovik.bdeyes.search.CustomerActivity;
import com.galrovik.bdeyes.search.JsonParse;
import com.galrovik.bdeyes.search.SearchInputActivity;
import com.galrovik.bdeyes.time.OrbitTimeActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: live positions, tracks, the user list and the search input. */
public class MapsTest extends BackendTestBase {
    /**
     * Each array holds the uid at index 0 and the tokenid at index 1, as the posts below use them.
     */
    private String[] boss, bob, carol;

    @Before
    public void group() throws Exception {
        boss = register("boss", "13800000001", "secret123");
        bob = join(boss, "bob", "13800000002");
        carol = join(boss, "carol", "13800000003"); // never reports a position
        // The app is logged in as boss with role "2"; a role of "1" (see the non-manager test)
        // gets the non-manager notice.
        storeLogin(boss, "2", boss[0]);
        position(boss, "120.1", "30.1");
        // Bob has two positions, and the later one, 121.5/31.2, is the latest; carol has none.
        position(bob, "121.0", "31.0");
        position(bob, "121.5", "31.2");
    }

    /** Posts a position as MyService does (the server stamps it with now). */
    private void position(String[] u, String lng, String lat) throws Exception {
        post("Appposition/getposition", "uid", u[0], "tokenid", u[1], "longitude", lng, "latitude", lat);
    }

    /** Opens the user list from the intent, waits for the group's three users and lays the rows out. */
    private static CustomerActivity users(Intent open) throws Exception {
        final CustomerActivity c = Robolectric.buildActivity(CustomerActivity.class, open).setup().get();
        // Rows arrive asynchronously from the server, so wait for all three.
        waitFor(() -> list(c).getAdapter().getItemCount() == 3);
        // Without a layout pass there are no view holders, and row() would find nothing.
        layout(c);
        return c;
    }

    private static RecyclerView list(Activity c) {
        return (RecyclerView) c.findViewById(R.id.customer_list);
    }

    private static View row(Activity c, int i) {
        return list(c).findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * One character per row in list order (boss, bob, carol): "x" means checked, "-" means
     * unchecked.
     */
    private static String checks(Activity c) {
        layout(c);
        String s = "";
        for (int i = 0; i < 3; i++) s += ((CheckBox) row(c, i).findViewById(R.id.check_c_box)).isChecked() ? "x" : "-";
        return s;
    }

    private static AMap map(Activity a, int id) {
        return ((MapView) a.findViewById(id)).getMap();
    }

    @Test
    public void liveMapMarksChosenUsersAtTheirLatestPosition() throws Exception {
        MapActivity live = Robolectric.buildActivity(MapActivity.class).setup().get();
        clickLater(live, R.id.map_select_user);
        Intent open = shadowOf(live).getNextStartedActivity();
        // The live map opens the list with type "2"; the track screen uses "1".
        assertEquals("2", open.getStringExtra("type"));
        CustomerActivity users = users(open);
        assertEquals("---", checks(users));
        click(users, R.id.customer_allcheck);
        assertEquals("xxx", checks(users));
        // Tapping a row toggles its box, so boss is unchecked again.
        row(users, 0).performClick();
        assertEquals("-xx", checks(users));
        clickLater(users, R.id.cus_top_submit);
        assertEquals(Activity.RESULT_OK, shadowOf(users).getResultCode());
        Intent chosen = shadowOf(users).getResultIntent();
        assertArrayEquals(new String[]{bob[0], carol[0]}, chosen.getStringArrayExtra("strings"));

        shadowOf(live).receiveResult(open, Activity.RESULT_OK, chosen);
        final AMap aMap = map(live, R.id.map_view);
        waitFor(() -> !aMap.getMarkers().isEmpty());
        List<MarkerOptions> markers = aMap.getMarkers();
        assertEquals(1, markers.size()); // carol has no position
        assertEquals("bob", markers.get(0).getTitle());
        // LatLng takes latitude first: this is bob's later position.
        assertEquals(new LatLng(31.2, 121.5), markers.get(0).getPosition());
    }

    @Test
    public void liveMapWithNobodyPositionedOrNobodyChosen() throws Exception {
        MapActivity live = Robolectric.buildActivity(MapActivity.class).setup().get();
        clickLater(live, R.id.map_select_user);
        Intent open = shadowOf(live).getNextStartedActivity();
        // Only carol is chosen, and she has no position.
        shadowOf(live).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("strings", new String[]{carol[0]}));
        waitForToast("暂无位置信息");
        ShadowToast.reset();
        // An empty choice is refused before any request, and no markers are drawn.
        shadowOf(live).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("strings", new String[0]));
        assertEquals("请选择用户", ShadowToast.getTextOfLatestToast());
        assertTrue(map(live, R.id.map_view).getMarkers().isEmpty());
    }

    /** Picks date and time in OrbitTimeActivity's dialog (row: start or end). */
    private static void pick(Activity a, int row, Calendar c) throws Exception {
        clickLater(a, row);
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.date_pick_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) d.findViewById(R.id.date_pick_time)).setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) d.findViewById(R.id.date_pick_time)).setCurrentMinute(c.get(Calendar.MINUTE));
        press(d, true);
    }

    @Test
    public void trackDrawsTheChosenUsersPositionsInTheWindow() throws Exception {
        OrbitMapActivity orbit = Robolectric.buildActivity(OrbitMapActivity.class).setup().get();
        clickLater(orbit, R.id.orbit_select_time);
        Intent openTime = shadowOf(orbit).getNextStartedActivity();
        OrbitTimeActivity time = Robolectric.buildActivity(OrbitTimeActivity.class, openTime).setup().get();
        Calendar c = Calendar.getInstance();
        // The window runs from an hour ago to 90 minutes from now: 150 minutes shows as "2小时30分"
        // and covers both of bob's positions posted in setup.
        c.add(Calendar.HOUR_OF_DAY, -1);
        pick(time, R.id.search_input_start_lay, c);
        c.add(Calendar.MINUTE, 150);
        pick(time, R.id.search_input_end_lay, c);
        assertEquals("2小时30分", text(time, R.id.search_input_time_diff));

        clickLater(time, R.id.search_input_select_lay);
        Intent openUsers = shadowOf(time).getNextStartedActivity();
        assertEquals("1", openUsers.getStringExtra("type"));
        CustomerActivity users = users(openUsers);
        row(users, 1).performClick(); // bob
        shadowOf(time).receiveResult(openUsers, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        // The time screen passes the user choice straight back and closes.
        assertTrue(time.isFinishing());
        shadowOf(orbit).receiveResult(openTime, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
        final AMap aMap = map(orbit, R.id.orbit_map_view);
        waitFor(() -> !aMap.getPolylines().isEmpty());
        assertEquals(1, aMap.getPolylines().size());
        // The points follow the order the positions were posted.
        assertEquals(Arrays.asList(new LatLng(31.0, 121.0), new LatLng(31.2, 121.5)), aMap.getPolylines().get(0).getPoints());

        // A window long past holds no positions, so the earlier line is cleared and a toast is
        // shown.
        Intent past = new Intent().putExtra("strings", new String[]{bob[0]})
                .putExtra("start", "2020年01月01日 08:00").putExtra("end", "2020年01月01日 10:00");
        shadowOf(orbit).receiveResult(openTime, 2804, past);
        waitForToast("暂无轨迹");
        assertTrue(aMap.getPolylines().isEmpty());
    }

    @Test
    public void orbitTimeChecksItsTimes() throws Exception {
        OrbitTimeActivity t = Robolectric.buildActivity(OrbitTimeActivity.class).setup().get();
        clickLater(t, R.id.search_input_select_lay);
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        // The second argument picks the row: 0 is start, 1 is end. A start time alone is still not
        // enough.
        t.timeResult("2024年05月01日 10:00", 0);
        ShadowToast.reset();
        clickLater(t, R.id.search_input_select_lay);
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        // An end a minute before the start is refused and left empty.
        t.timeResult("2024年05月01日 09:59", 1);
        assertEquals("结束时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(t, R.id.search_input_end_time));
        // Thirty hours after the start is past the 24-hour limit.
        t.timeResult("2024年05月02日 16:02", 1); // 30 hours: refused
        assertEquals("结束时间不能超过24小时", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(t, R.id.search_input_end_time));
        // Equal start and end times are accepted.
        t.timeResult("2024年05月01日 10:00", 1);
        assertEquals("0小时0分", text(t, R.id.search_input_time_diff));
        t.timeCancel(0);
        assertEquals("", text(t, R.id.search_input_start_time));
    }

    @Test
    public void orbitTimeTellsNonManagersAndIgnoresTheirTaps() throws Exception {
        storeLogin(bob, "1", boss[0]);
        OrbitTimeActivity t = Robolectric.buildActivity(OrbitTimeActivity.class).setup().get();
        assertEquals("您不是管理员，无法进行时间设置", message(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), true);
        for (int id : new int[]{R.id.search_input_start_lay, R.id.search_input_select_lay}) {
            Thread.sleep(350);
            tap(t, id);
        }
        // Only the notice dialog was ever shown; the taps opened no picker.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(t).getNextStartedActivity());
    }

    @Test
    public void searchInputFillsPickedTimesAndOpensTheUserList() throws Exception {
        SearchInputActivity s = Robolectric.buildActivity(SearchInputActivity.class).setup().get();
        Calendar day = Calendar.getInstance();
        // Each pass adds a day, so start is two days ago and end is yesterday.
        day.add(Calendar.DAY_OF_MONTH, -3);    // records from days ago can be searched
        // The trailing space matches the "date time" text the screen shows.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd ");
        String[] days = new String[2];
        for (int row : new int[]{R.id.search_input_start_lay, R.id.search_input_end_lay}) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            days[row == R.id.search_input_start_lay ? 0 : 1] = date.format(day.getTime());
            clickLater(s, row);
            DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dates.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            press(dates, true);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(row == R.id.search_input_start_lay ? 8 : 17, 5);
            press(time, true);
        }
        assertEquals(days[0] + "08:05", text(s, R.id.search_input_start_time));
        assertEquals(days[1] + "17:05", text(s, R.id.search_input_end_time));

        clickLater(s, R.id.search_input_select_lay);
        // This screen opens the list for a result, so it is read from the for-result queue.
        Intent open = shadowOf(s).getNextStartedActivityForResult().intent;
        CustomerActivity users = users(open);
        row(users, 1).performClick();
        shadowOf(s).receiveResult(open, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        assertEquals("bob", text(s, R.id.search_input_select_user));
    }

    @Test
    public void jsonParseReadsGoodRepliesAndRejectsBrokenOnes() throws Exception {
        String ids = boss[0] + "," + bob[0] + "," + carol[0];
        String live = post("Appposition/realtime", "uid", boss[0], "tokenid", boss[1], "strings", ids);
        List<Trail> latest = JsonParse.getLocationList(live);
        // Only users with positions come back: boss and then bob.
        assertEquals(2, latest.size());
        assertEquals("bob|121.5|31.2", latest.get(1).getUsername() + "|" + latest.get(1).getLongitude() + "|" + latest.get(1).getLatitude());
        List[] tracks = JsonParse.getTrailList(post("Appposition/trail", "uid", boss[0], "tokenid", boss[1], "strings", ids));
        assertEquals(2, tracks.length);
        // Bob's track has his two positions.
        assertEquals(2, tracks[1].size());
        List<Users> users = JsonParse.getUsersList(post("Appposition/userlist", "uid", boss[0], "tokenid", boss[1]));
        assertEquals("carol", users.get(2).getUsername());

        // A renamed field, a "0" status, rows missing fields, and a body that is not JSON all give
        // null.
        assertNull(JsonParse.getLocationList(live.replace("\"latitude\"", "\"lat\"")));
        assertNull(JsonParse.getLocationList("{\"status\":\"0\",\"data\":\"暂无位置信息\"}"));
        assertNull(JsonParse.getTrailList("{\"status\":\"1\",\"data\":[{\"id\":\"1\"}]}"));
        assertNull(JsonParse.getUsersList("<html>502</html>"));
    }
}
