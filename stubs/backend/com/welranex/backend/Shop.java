/*
 * Stand-in backend (see Backend): the flash sale. Goods come from stubs/backend/goods.json (start and end in minutes
 * from the time they are loaded); reminders, orders paid from the balance, delivery addresses, and the shop's web
 * pages (goods detail, order detail, address list and the form that adds an address).
 */
package com.welranex.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class Shop implements Backend.Resettable {

    /** The data file, relative to the project folder (where tests and the start run). */
    static final String GOODS_FILE = "stubs/backend/goods.json";

    /** Goods states as the app reads them (currentState). */
    public static final int ENDED = 0, RUNNING = 1, COMING = 2;
    /** Order states as the app reads them. */
    public static final int UNPAID = 0, PAID = 1, HANDLED = 2, EXPIRED = 3;

    public static class Good {
        public String recordId, goodsId, title, thumbnail, discount, usefulLife, secondDesc;
        public BigDecimal money;
        public int num;
        public long start, end;
        /** User codes of those who asked to be reminded. */
        public final Set<String> notices = new LinkedHashSet<>();

        public int state() {
            long now = System.currentTimeMillis();
            return now >= end ? ENDED : now >= start ? RUNNING : COMING;
        }
    }

    public static class Order {
        public String killId, userCode, addressId = "";
        public Good good;
        /** UNPAID, PAID or HANDLED; an unpaid order whose sale has ended reads EXPIRED. */
        public int state = UNPAID;

        public int state() {
            return state == UNPAID && good.state() == ENDED ? EXPIRED : state;
        }
    }

    public static class Address {
        public String addressId, userCode, userName, mobileNumber, addressDesc;

        public JSONObject json() throws JSONException {
            return new JSONObject().put("addressId", addressId).put("userName", userName)
                    .put("mobileNumber", mobileNumber).put("addressDesc", addressDesc);
        }
    }

    private final Backend backend;
    public final List<Good> goods = new ArrayList<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<Address> addresses = new ArrayList<>();

    Shop(Backend backend) {
        this.backend = backend;
        backend.register(this);
        reset();
        backend.call("053", r -> {
            User user = r.user();
            int state = r.number("index", 0) + 1;
            List<Object> rows = new ArrayList<>();
            for (Good good : goods) {
                if (good.state() == state) {
                    rows.add(goodJson(good, user));
                }
            }
            return new JSONObject().put("rows", new JSONArray(page(rows, r)));
        });
        backend.call("065", r -> {
            User user = r.user();
            Good good = good(r.need("recordId"));
            return goodJson(good, user).put("goodsId", good.goodsId).put("sortOrder", goods.indexOf(good) + 1)
                    .put("effectDate", format("yyyy-MM-dd", good.start)).put("canJoin", good.state() == RUNNING)
                    .put("discount", good.discount).put("usefulLife", good.usefulLife)
                    .put("secondDesc", good.secondDesc);
        });
        backend.call("062", r -> {
            User user = r.user();
            Good good = good(r.need("secondKillId"));
            good.notices.add(user.userCode);
            return String.valueOf(good.notices.size());
        });
        backend.call("063", r -> {
            User user = r.user();
            Good good = good(r.need("secondKillId"));
            good.notices.remove(user.userCode);
            return String.valueOf(good.notices.size());
        });
        backend.call("054", r -> {
            User user = r.user();
            Good good = good(r.need("recordId"));
            if (good.state() != RUNNING) {
                throw new Backend.Refused(good.state() == COMING ? "秒杀尚未开始" : "秒杀已结束");
            }
            if (killed(good) >= good.num) {
                throw new Backend.Refused("商品已抢完");
            }
            if (user.balance.compareTo(good.money) < 0) {
                throw new Backend.Refused(122, "余额不足");
            }
            Order order = new Order();
            order.killId = backend.number();
            order.userCode = user.userCode;
            order.good = good;
            orders.put(order.killId, order);
            return new JSONObject().put("killId", order.killId);
        });
        backend.call("055", r -> {
            User user = r.user();
            Order order = order(user, r.need("killId"));
            if (order.state() != UNPAID) {
                throw new Backend.Refused(order.state() == EXPIRED ? "订单已失效" : "订单已付款");
            }
            if (user.payPassword.isEmpty()) {
                throw new Backend.Refused("请先设置支付密码");
            }
            if (!user.payPassword.equals(r.get("payPassword"))) {
                throw new Backend.Refused("支付密码错误");
            }
            if (user.balance.compareTo(order.good.money) < 0) {
                throw new Backend.Refused(122, "余额不足");
            }
            user.balance = user.balance.subtract(order.good.money);
            order.state = PAID;
            backend.money.record(user, "consume", order.good.money, "购买：" + order.good.title);
            return new JSONObject().put("address", addresses(user));
        });
        backend.call("056", r -> {
            User user = r.user();
            Order order = order(user, r.need("killId"));
            String addressId = r.need("addressId");
            if (order.state() != PAID) {
                throw new Backend.Refused(order.state() == UNPAID ? "订单未付款" : "订单无法确认");
            }
            if (address(user, addressId) == null) {
                throw new Backend.Refused("收货地址不存在");
            }
            order.addressId = addressId;
            return "true";
        });
        backend.call("059", r -> addresses(r.user()));
        backend.call("060", r -> {
            User user = r.user();
            List<Object> rows = new ArrayList<>();
            for (Order order : orders.values()) {
                if (order.userCode.equals(user.userCode)) {
                    rows.add(0, new JSONObject().put("killId", order.killId).put("title", order.good.title)
                            .put("thumbnail", order.good.thumbnail).put("requireMoney", order.good.money.toPlainString())
                            .put("state", order.state()).put("addressId", order.addressId));
                }
            }
            return new JSONObject().put("rows", new JSONArray(page(rows, r)));
        });
        backend.page("mobile/free/skdetail.htm", r -> {
            Good good = good(r.need("recordId"));
            int state = good.state();
            long now = System.currentTimeMillis();
            String script = state == ENDED ? "" : "<script>setTimeout(function(){if(window.changyou)changyou"
                    + ".changStateNotice('" + (state == COMING ? 1 : 0) + "','" + good.recordId + "');},"
                    + ((state == COMING ? good.start : good.end) - now) + ");</script>";
            return html(good.title, "<img src='/cy/" + good.thumbnail + "' width='100%'><h3>" + esc(good.title)
                    + "</h3><p>秒杀价 ￥" + good.money.toPlainString() + " (" + esc(good.discount) + ")</p><p>"
                    + format("yyyy-MM-dd HH:mm", good.start) + " 至 " + format("yyyy-MM-dd HH:mm", good.end)
                    + "，共 " + good.num + " 件，已抢 " + killed(good) + " 件</p><p>有效期：" + esc(good.usefulLife)
                    + "</p><p>" + esc(good.secondDesc) + "</p>" + script);
        });
        backend.page("mobile/free/toOrderDetail.htm", r -> {
            User user = r.user();
            Order order = order(user, r.need("killId"));
            Address address = address(user, order.addressId);
            return html("订单详情", "<h3>" + esc(order.good.title) + "</h3><p>订单号：" + order.killId
                    + "</p><p>金额：￥" + order.good.money.toPlainString() + "</p><p>状态："
                    + new String[] {"未付款", "已付款", "已处理", "已失效"}[order.state()] + "</p><p>收货信息："
                    + (address == null ? "未填写" : esc(address.userName + " " + address.mobileNumber + " "
                            + address.addressDesc)) + "</p>");
        });
        backend.page("mobile/free/toAddressList.htm", r -> {
            StringBuilder list = new StringBuilder();
            for (Address address : userAddresses(r.user())) {
                list.append("<li>").append(esc(address.userName)).append(" ").append(esc(address.mobileNumber))
                        .append("<br>").append(esc(address.addressDesc)).append("</li>");
            }
            return html("收货地址", "<ul>" + list + "</ul><a href='toAddAddress.htm?token=" + esc(r.get("token"))
                    + "'>新增地址</a><script>window.onpageshow=function(e){if(e.persisted)location.reload();};</script>");
        });
        backend.page("mobile/free/toAddAddress.htm", r -> {
            r.user();
            return html("新增地址", "<form id='f'><input type='hidden' name='token' value='" + esc(r.get("token"))
                    + "'><p>收货人 <input name='userName'></p><p>电话 <input name='mobileNumber' type='tel'></p>"
                    + "<p>地址 <textarea name='addressDesc'></textarea></p><button>保存</button></form><script>"
                    + "document.getElementById('f').onsubmit=function(){var x=new XMLHttpRequest();"
                    + "x.open('POST','saveAddress.htm');"
                    + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                    + "x.onload=function(){if(x.status==200)changyou.extendAddress(x.responseText);"
                    + "else alert(x.responseText);};"
                    + "x.send(new URLSearchParams(new FormData(this)).toString());return false;};</script>");
        });
        backend.page("mobile/free/saveAddress.htm", r -> {
            Address address = new Address();
            address.userCode = r.user().userCode;
            address.userName = r.need("userName");
            address.mobileNumber = r.need("mobileNumber");
            address.addressDesc = r.need("addressDesc");
            address.addressId = backend.number();
            addresses.add(address);
            return new Object[] {address.json().toString(), "application/json;charset=UTF-8"};
        });
    }

    private Good good(String recordId) throws Backend.Refused {
        for (Good good : goods) {
            if (good.recordId.equals(recordId)) {
                return good;
            }
        }
        throw new Backend.Refused("商品不存在");
    }

    private Order order(User user, String killId) throws Backend.Refused {
        Order order = orders.get(killId);
        if (order == null || !order.userCode.equals(user.userCode)) {
            throw new Backend.Refused("订单不存在");
        }
        return order;
    }

    private int killed(Good good) {
        int killed = 0;
        for (Order order : orders.values()) {
            if (order.good == good) {
                killed++;
            }
        }
        return killed;
    }

    private JSONObject goodJson(Good good, User user) throws JSONException {
        return new JSONObject().put("recordId", good.recordId).put("title", good.title)
                .put("thumbnail", good.thumbnail).put("money", good.money.toPlainString())
                .put("num", String.valueOf(good.num)).put("killedCount", String.valueOf(killed(good)))
                .put("effectTime", format("yyyy-MM-dd HH:mm", good.start)).put("currentState", good.state())
                .put("noticeCount", String.valueOf(good.notices.size()))
                .put("hasSetNotice", good.notices.contains(user.userCode) ? 1 : 0);
    }

    private List<Address> userAddresses(User user) {
        List<Address> mine = new ArrayList<>();
        for (Address address : addresses) {
            if (address.userCode.equals(user.userCode)) {
                mine.add(address);
            }
        }
        return mine;
    }

    private Address address(User user, String addressId) {
        for (Address address : userAddresses(user)) {
            if (address.addressId.equals(addressId)) {
                return address;
            }
        }
        return null;
    }

    private JSONArray addresses(User user) throws JSONException {
        JSONArray array = new JSONArray();
        for (Address address : userAddresses(user)) {
            array.put(address.json());
        }
        return array;
    }

    /** The request's page (from 1) of rows, rows a page. */
    private static List<Object> page(List<Object> all, Backend.Request r) {
        int rows = Math.max(1, r.number("rows", 10));
        int from = Math.max(0, (r.number("page", 1) - 1) * rows);
        return all.subList(Math.min(from, all.size()), Math.min(from + rows, all.size()));
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
                .replace("\"", "&quot;");
    }

    private static Object[] html(String title, String body) {
        return new Object[] {"<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' "
                + "content='width=device-width'><title>" + esc(title) + "</title></head><body>" + body
                + "</body></html>", "text/html;charset=UTF-8"};
    }

    /** Loads the goods afresh (times from now, no reminders) with a picture each, and forgets orders and addresses. */
    @Override
    public void reset() {
        goods.clear();
        orders.clear();
        addresses.clear();
        long now = System.currentTimeMillis();
        try {
            JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(GOODS_FILE)), StandardCharsets.UTF_8));
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                Good good = new Good();
                good.recordId = backend.number();
                good.goodsId = item.getString("goodsId");
                good.title = item.getString("title");
                good.money = new BigDecimal(item.getString("money"));
                good.num = item.getInt("num");
                good.start = now + item.getLong("startMinutes") * 60000;
                good.end = now + item.getLong("endMinutes") * 60000;
                good.discount = item.getString("discount");
                good.usefulLife = item.getString("usefulLife");
                good.secondDesc = item.getString("secondDesc");
                good.thumbnail = "upload/goods/" + good.goodsId + ".png";
                backend.files.put(good.thumbnail, picture(good.goodsId.hashCode()));
                goods.add(good);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + GOODS_FILE, e);
        }
    }

    /** A plain square of one colour, the goods' picture. */
    private static byte[] picture(int colour) throws IOException {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour & 0xffffff));
        g.fillRect(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
