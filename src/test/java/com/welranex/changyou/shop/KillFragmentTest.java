/*
 * Tests the sale tab of MainActivity, where one pull-to-refresh list shows running, ended or
 * coming goods according to three radio buttons. openSaleTab opens the main screen, switches to
 * the tab and waits for the first page of ten running goods. The first test checks each state's
 * row texts and button, the reminder toggle, picture recycling, and how a reminder set on the
 * detail screen comes back to the row. The second test checks paging, that each tab keeps its rows
 * when switched away and back, and that pulling down restarts from the first page.
 */
package com.welranex.changyou.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welranex.backend.Shop;
import com.welranex.changyou.activity.GoodDescActivtiy;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class KillFragmentTest extends ShopTest {

    /**
     * The main screen is kept in a field because the tests read the activities it starts and click
     * its tab buttons after openSaleTab returns.
     */
    private MainActivity main;

    private PullToRefreshListView openSaleTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_kill).performClick();
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.list_goods);
        waitFor(() -> rows(list) == 10);
        return list;
    }

    @Test
    public void saleTabShowsEachStateRemindsAndOpensTheDetail() {
        // Clearing the second running good's picture sets up the row-recycling check below.
        goods(Shop.RUNNING).get(1).thumbnail = "";
        final PullToRefreshListView list = openSaleTab();
        Shop.Good running = goods(Shop.RUNNING).get(0);
        View row = row(list, 0);
        // a row recycled for a good without a picture drops the earlier good's picture
        ImageView picture = (ImageView) row.findViewById(R.id.goods_img);
        // The first row's picture has to finish loading first; until then it still shows the
        // login_icon placeholder.
        waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.login_icon);
        ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getView(1, row, list.getRefreshableView());
        assertEquals(R.drawable.login_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // The row is fetched again so the remaining checks see the first good rather than the
        // recycled view.
        row = row(list, 0);
        assertEquals(running.title, text(row, R.id.goods_name));
        assertEquals(running.money.toPlainString(), text(row, R.id.tv_goods_money));
        assertEquals("0人关注", text(row, R.id.tv_goods_interest));
        assertEquals("马上抢", text(row, R.id.goods_btn));
        // A running row shows how many units are sold out of the good's num, which is 0 here.
        assertEquals("已经抢购 0/" + running.num, text(row, R.id.goods_news));
        row.findViewById(R.id.goods_btn).performClick();
        // The row button opens the detail screen for that good's recordId.
        assertEquals(running.recordId, shadowOf(main).getNextStartedActivity().getStringExtra("recordId"));

        main.findViewById(R.id.kill_radion_btn_0).performClick();
        waitFor(() -> rows(list) == goods(Shop.ENDED).size());
        assertEquals("已结束", text(row(list, 0), R.id.goods_btn));
        // Ended goods hide the sales line while keeping its space.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.goods_news).getVisibility());

        main.findViewById(R.id.kill_radion_btn_2).performClick();
        waitFor(() -> rows(list) == goods(Shop.COMING).size());
        Shop.Good coming = goods(Shop.COMING).get(0);
        assertEquals("提醒我", text(row(list, 0), R.id.goods_btn));
        assertTrue(text(row(list, 0), R.id.goods_news).startsWith("开抢时间 "));
        // The reminder toggles on the row itself, and the interest count follows the backend's
        // notice list from 0 to 1.
        row(list, 0).findViewById(R.id.goods_btn).performClick();
        waitFor(() -> "取消提醒".equals(text(row(list, 0), R.id.goods_btn)));
        assertEquals("1人关注", text(row(list, 0), R.id.tv_goods_interest));
        assertTrue(coming.notices.contains(buyer.userCode));
        row(list, 0).findViewById(R.id.goods_btn).performClick();
        waitFor(() -> "提醒我".equals(text(row(list, 0), R.id.goods_btn)));
        assertTrue(coming.notices.isEmpty());

        // a row opens the detail screen; the reminder set there comes back to the row
        list.getRefreshableView().performItemClick(null, 1, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(coming.recordId, opened.getStringExtra("recordId"));
        final GoodDescActivtiy desc = Robolectric.buildActivity(GoodDescActivtiy.class, opened).setup().get();
        waitFor(() -> "提醒我".equals(text(desc, R.id.btn_buy)));
        desc.findViewById(R.id.btn_buy).performClick();
        waitFor(() -> "取消提醒".equals(text(desc, R.id.btn_buy)));
        desc.onBackPressed();
        // The detail screen's result is handed back by hand, and the row updates from it without
        // reloading.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(desc).getResultIntent());
        assertEquals("取消提醒", text(row(list, 0), R.id.goods_btn));
        assertEquals("1人关注", text(row(list, 0), R.id.tv_goods_interest));
    }

    @Test
    public void tabsKeepTheirRowsAndPageUntilAShortPage() {
        final PullToRefreshListView list = openSaleTab();
        final int running = goods(Shop.RUNNING).size();
        // A pull-up loads the next page, which holds the rest of the running goods.
        pull(list, false);
        waitFor(() -> rows(list) == running);
        // Another pull-up finds nothing more, shows the no-more toast and adds no rows.
        pull(list, false);
        assertTrue(ShadowToast.showedToast("已经没有更多了"));
        assertEquals(running, rows(list));

        main.findViewById(R.id.kill_radion_btn_0).performClick();
        waitFor(() -> rows(list) == goods(Shop.ENDED).size());
        // Switching back to the running tab shows its kept rows at once, without waiting for a
        // reload.
        main.findViewById(R.id.kill_radion_btn_1).performClick();
        assertEquals(running, rows(list));

        // pull-down reloads page 1, and paging starts again from there
        pull(list, true);
        waitFor(() -> rows(list) == 10);
        pull(list, false);
        waitFor(() -> rows(list) == running);
    }
}
