/*
 * Drives the account-binding screen against a StubServer and checks two things for WeChat, Douban
 * and Weibo: that binding and unbinding change the user's record in the server's store, and that
 * the matching row is redrawn. Each test gets a fresh server in setUp. The stub.* system
 * properties choose which account id the WeChat answer, the Douban page or the Weibo sign-in hands
 * back, and tearDown clears them so one test's choice cannot reach the next. Screens are built
 * with setup() and then settled, so their background requests have answered before anything is
 * read.
 */
package me.weltator.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.shadows.ShadowToast;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.wxapi.WXEntryActivity;
import stub.server.StubServer;
import stub.device.WebPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountBindActivityTest {
    /**
     * Fresh for each test; its store is read directly to check what the screen sent.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // These properties are process-wide and are only set inside tests, so they are removed
        // after every test whether or not that test used them.
        System.clearProperty("stub.weibo.uid");
        System.clearProperty("stub.wechat.code");
        System.clearProperty("stub.douban.uid");
    }

    /**
     * Reads a TextView's current text by id; a view of another type here would throw
     * ClassCastException.
     */
    private static String text(AccountBindActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the full create, start and resume lifecycle, then settles so the rows already show the
     * server's answer for the signed-in user.
     */
    private AccountBindActivity open() {
        AccountBindActivity activity = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static void confirm() {
        // Unbinding asks first: tapping agree on the latest dialog sends the request, and settle
        // waits for the row to redraw.
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        TestSupport.settle();
    }

    /** Plays the WebView: loads the page it was given and reports the page it was sent on to. */
    private static void followAuthPage(Dialog dialog) throws Exception {
        // The dialog's decor view holds the WebView; after the page is followed, the code it
        // yields is handled in the background, hence the settle before the caller checks the
        // store.
        WebPages.load(dialog.getWindow().getDecorView());
        TestSupport.settle();
    }

    @Test
    public void bindAndUnbindEachAccount() throws Exception {
        // A Weibo user: Weibo is the sign-in account and cannot be unbound.
        TestSupport.signIn(server, "1001");
        // User 1001 signs in with Weibo, so the Weibo row shows a name but its bind button is
        // hidden.
        AccountBindActivity activity = open();
        assertEquals("阿瑞的微博", text(activity, R.id.weibo_name));
        assertEquals(View.GONE, activity.findViewById(R.id.check_weibo_bind).getVisibility());
        assertEquals("绑定", text(activity, R.id.check_weixin_bind));

        // WeChat: the WeChat app answers through WXEntryActivity, whose broadcast updates the row.
        System.setProperty("stub.wechat.code", "wx7001");
        // Called directly, as the layout's onClick would be, with a null view; the click starts an
        // intent for the WeChat app instead of sending a request.
        activity.clickBindWeixin(null);
        Intent wechat = shadowOf(activity).getNextStartedActivity();
        // Building WXEntryActivity from that intent plays WeChat answering with the code from
        // stub.wechat.code; its broadcast is what updates the bind screen, which stays open.
        Robolectric.buildActivity(WXEntryActivity.class, wechat).setup();
        TestSupport.settle();
        // The stored openId is the code set above, so wx7001 appears both in the record and inside
        // the row's label.
        assertEquals("wx7001", server.store().users.get("1001").getString("wechatOpenId"));
        assertEquals("微信用户wx7001", text(activity, R.id.weixin_name));
        assertEquals("解绑", text(activity, R.id.check_weixin_bind));
        // A second click on a bound row asks to unbind instead of binding again.
        activity.clickBindWeixin(null);
        confirm();
        assertNull(server.store().users.get("1001").getString("wechatOpenId"));
        assertEquals("未绑定", text(activity, R.id.weixin_name));
        assertEquals("绑定", text(activity, R.id.check_weixin_bind));

        // Douban: its sign-in page sends the dialog on with a code, the token names the Douban
        // user, and user/update keeps it; the import then lists the Douban games.
        System.setProperty("stub.douban.uid", "db7001");
        // Seeds one Douban rating for db7001, so the import after binding has exactly one game,
        // 2002, to list.
        JSONArray doubanGames = new JSONArray();
        doubanGames.add(new JSONObject().fluentPut("gameId", "2002").fluentPut("rating", 4.0f).fluentPut("comment", "种田很解压"));
        server.store().doubanGames.put("db7001", doubanGames);
        activity.clickBindDouban(null);
        followAuthPage(ShadowDialog.getLatestDialog());
        assertEquals("db7001", server.store().users.get("1001").getString("doubanId"));
        assertEquals("豆瓣用户db7001", text(activity, R.id.douban_name));
        assertEquals("解绑", text(activity, R.id.check_douban_bind));
        // The imported-games link shows only while Douban is bound; below it is hidden again once
        // Douban is unbound.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_list).getVisibility());
        assertEquals("查看导入的游戏", text(activity, R.id.game_list));

        activity.clickGameList(null);
        Intent games = shadowOf(activity).getNextStartedActivity();
        // The link opens AttendGamesActivity with loadDoubanGame set; getBooleanExtra falls back
        // to false if the extra were missing.
        assertTrue(games.getBooleanExtra("loadDoubanGame", false));
        AttendGamesActivity attend = Robolectric.buildActivity(AttendGamesActivity.class, games).setup().get();
        TestSupport.settle();
        StringBuilder listed = new StringBuilder();
        // Only UserGameEntity items are joined and any other item the adapter holds is skipped;
        // with one seeded game, the joined string is that game's name alone.
        for (int i = 0; i < attend.adapter.getCount(); i++) {
            if (attend.adapter.getItem(i) instanceof UserGameEntity) {
                listed.append(((UserGameEntity) attend.adapter.getItem(i)).game.name);
            }
        }
        assertEquals("方块农场", listed.toString());

        activity.clickBindDouban(null);
        confirm();
        assertNull(server.store().users.get("1001").getString("doubanId"));
        assertEquals("未绑定", text(activity, R.id.douban_name));
        assertEquals(View.GONE, activity.findViewById(R.id.game_list).getVisibility());

        // A WeChat user binds and unbinds Weibo.
        TestSupport.signIn(server, "1004");
        System.setProperty("stub.weibo.uid", "wb7001");
        activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.check_weixin_bind).getVisibility());
        // In this test the Weibo bind goes straight from the click to a settle, with the id taken
        // from stub.weibo.uid.
        activity.clickBindWeibo(null);
        TestSupport.settle();
        assertEquals("wb7001", server.store().users.get("1004").getString("weiboId"));
        assertEquals("微博用户wb7001", text(activity, R.id.weibo_name));
        assertEquals("解绑", text(activity, R.id.check_weibo_bind));
        activity.clickBindWeibo(null);
        confirm();
        assertNull(server.store().users.get("1004").getString("weiboId"));
        assertEquals("绑定", text(activity, R.id.check_weibo_bind));
    }

    @Test
    public void refusedOrTakenAccountsLeaveTheRowsAsTheyWere() throws Exception {
        TestSupport.signIn(server, "1004");
        AccountBindActivity activity = open();

        // A Weibo account that another user signs in with.
        System.setProperty("stub.weibo.uid", "wb1003");
        // wb1003 is already another user's Weibo account, so the server refuses: the screen shows
        // only a toast, and both the record and the row stay unbound.
        activity.clickBindWeibo(null);
        TestSupport.settle();
        assertEquals("该微博账号已绑定其他用户", ShadowToast.getTextOfLatestToast());
        assertNull(server.store().users.get("1004").getString("weiboId"));
        assertEquals("绑定", text(activity, R.id.check_weibo_bind));

        // Douban's page refused: the dialog closes and nothing is sent.
        System.setProperty("stub.douban.uid", "");
        // An empty uid makes the Douban page refuse; the auth dialog is then expected to be
        // dismissed and no doubanId stored.
        activity.clickBindDouban(null);
        Dialog auth = ShadowDialog.getLatestDialog();
        followAuthPage(auth);
        assertTrue(!auth.isShowing());
        assertNull(server.store().users.get("1004").getString("doubanId"));
        assertEquals("未绑定", text(activity, R.id.douban_name));
    }

    @Test
    public void withoutTicketTheScreenCloses() {
        // No signIn here, and startServer cleared the ticket, so the screen finishes itself during
        // setup without needing a settle.
        AccountBindActivity activity = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
