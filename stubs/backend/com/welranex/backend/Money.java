/* Stand-in backend (see Backend): balances, recharges, cash-outs, coach fees paid by QR, QR texts and records. */
package com.welranex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Money implements Backend.Resettable {

    /** A recharge the app asked for (008); the payment provider's callback pays it. */
    public static class Recharge {
        public String id;
        public User user;
        public BigDecimal amount;
        public int payType;
        public String notifyUrl;
        public boolean paid;
    }

    /** A coach's fee shown as a QR code (006 type "1"); one payer pays it (007). */
    private static class Fee {
        String id;
        User coach;
        BigDecimal amount;
        String desc;
        boolean paid;
    }

    private static class Record {
        String id;
        User self;
        User target;
        String type;
        BigDecimal amount;
        String msg;
        Date date = new Date();
    }

    /** Record types, in the order of their recordType (1..); the first four are 034's query types. */
    private static final List<String> TYPES = java.util.Arrays.asList("consume", "cash", "receive", "pay", "recharge");

    private final Backend backend;
    public final Map<String, Recharge> recharges = new LinkedHashMap<>();
    private final Map<String, Fee> fees = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();

    Money(Backend backend) {
        this.backend = backend;
        backend.register(this);
        backend.call("009", r -> {
            User user = r.user();
            return new JSONObject().put("state", user.accountState).put("balance", money(user.balance))
                    .put("payPassword", user.payPassword.isEmpty() ? "0" : "1");
        });
        backend.call("008", r -> {
            User user = open(r);
            Recharge recharge = new Recharge();
            recharge.amount = amount(r);
            recharge.payType = r.number("payType", 0);
            if (recharge.payType != 1 && recharge.payType != 2) {
                throw new Backend.Refused("必须选择一种付款方式");
            }
            recharge.notifyUrl = r.need("notifyUrl");
            recharge.id = backend.number();
            recharge.user = user;
            recharges.put(recharge.id, recharge);
            return recharge.id;
        });
        backend.page("onlinepay/free/alipay/callback.htm", r -> {
            Recharge recharge = recharges.get(r.get("out_trade_no"));
            if (recharge == null || !"TRADE_SUCCESS".equals(r.get("trade_status"))) {
                return new Object[]{"fail", "text/plain"};
            }
            if (!recharge.paid) {
                recharge.paid = true;
                recharge.user.balance = recharge.user.balance.add(recharge.amount);
                record(recharge.user, null, "recharge", recharge.amount, "充值");
            }
            return new Object[]{"success", "text/plain"};
        });
        backend.call("015", r -> {
            User user = open(r);
            BigDecimal amount = amount(r);
            if (user.balance.compareTo(amount) < 0) {
                throw new Backend.Refused("余额不足，无法提现");
            }
            user.balance = user.balance.subtract(amount);
            record(user, null, "cash", amount, "提现");
            return "true";
        });
        backend.call("043", r -> {
            User user = r.user();
            return new JSONObject().put("realName", user.realName).put("bankCard", user.bankCard);
        });
        backend.call("034", r -> {
            User user = r.user();
            String queryType = r.get("queryType");
            List<Record> mine = new ArrayList<>();
            for (int i = records.size() - 1; i >= 0; i--) {
                Record record = records.get(i);
                if (record.self == user && ("total".equals(queryType) || record.type.equals(queryType))) {
                    mine.add(record);
                }
            }
            int rows = Math.max(1, r.number("rows", 10));
            int from = Math.max(0, r.number("page", 1) - 1) * rows;
            JSONArray list = new JSONArray();
            for (int i = from; i < Math.min(mine.size(), from + rows); i++) {
                list.put(json(mine.get(i)));
            }
            return new JSONObject().put("rows", list);
        });
        backend.call("006", r -> {
            User user = r.user();
            String type = r.need("type");
            JSONObject qr = new JSONObject().put("type", type);
            if ("1".equals(type)) {
                if (user.userType != 1) {
                    throw new Backend.Refused("只有教练可以收款");
                }
                Fee fee = new Fee();
                fee.id = backend.number();
                fee.coach = user;
                fee.amount = amount(r);
                fee.desc = r.need("desc");
                fees.put(fee.id, fee);
                return qr.put("userName", user.userName).put("amount", money(fee.amount))
                        .put("desc", fee.desc).put("serialData", fee.id).toString();
            } else if ("2".equals(type)) {
                String groupId = r.need("group_id");
                if (!backend.clubs.groups.containsKey(groupId)) {
                    throw new Backend.Refused("群不存在");
                }
                return qr.put("group_id", groupId).toString();
            } else if ("3".equals(type)) {
                String userCode = r.need("user_code");
                if (backend.userByPhoneOrCode(userCode) == null) {
                    throw new Backend.Refused("用户不存在");
                }
                return qr.put("user_code", userCode).toString();
            }
            throw new Backend.Refused("二维码类型有误");
        });
        backend.call("007", r -> {
            User payer = open(r);
            Fee fee = fees.get(r.get("data"));
            if (fee == null || fee.paid) {
                throw new Backend.Refused("收款码已失效");
            }
            if (fee.amount.compareTo(amount(r)) != 0) {
                throw new Backend.Refused("金额与收款码不符");
            }
            if (payer.payPassword.isEmpty()) {
                throw new Backend.Refused("未设置支付密码");
            }
            if (!payer.payPassword.equals(r.get("payPassword"))) {
                throw new Backend.Refused("支付密码错误");
            }
            if (payer.balance.compareTo(fee.amount) < 0) {
                throw new Backend.Refused("余额不足");
            }
            fee.paid = true;
            payer.balance = payer.balance.subtract(fee.amount);
            fee.coach.balance = fee.coach.balance.add(fee.amount);
            record(payer, fee.coach, "pay", fee.amount, "向" + fee.coach.nickName + "支付：" + fee.desc);
            record(fee.coach, payer, "receive", fee.amount, "收到" + payer.nickName + "付款：" + fee.desc);
            return "true";
        });
    }

    /** Keeps a record of money that moved for user (type consume, cash, receive, pay or recharge). */
    public void record(User user, String type, BigDecimal amount, String msg) {
        record(user, null, type, amount, msg);
    }

    private void record(User user, User target, String type, BigDecimal amount, String msg) {
        Record record = new Record();
        record.id = backend.number();
        record.self = user;
        record.target = target;
        record.type = type;
        record.amount = amount;
        record.msg = msg;
        records.add(record);
    }

    private JSONObject json(Record record) throws org.json.JSONException {
        boolean in = "receive".equals(record.type) || "recharge".equals(record.type);
        User relation = record.target == null ? record.self : record.target;
        return new JSONObject().put("recordId", record.id).put("selfUserCode", record.self.userCode)
                .put("targetUserCode", record.target == null ? "" : record.target.userCode)
                .put("relationImgUrl", relation.headImage).put("content", record.msg)
                .put("recordDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(record.date))
                .put("relationAmount", (in ? "+" : "-") + money(record.amount))
                .put("recordType", TYPES.indexOf(record.type) + 1);
    }

    /** The token's user, refused while the account is frozen. */
    private static User open(Backend.Request r) throws Backend.Refused {
        User user = r.user();
        if ("2".equals(user.accountState)) {
            throw new Backend.Refused("资金状态出现异常，账号被冻结，请联系客服");
        }
        return user;
    }

    /** The request's amount: more than zero, at most two decimals. */
    private static BigDecimal amount(Backend.Request r) throws Backend.Refused {
        try {
            BigDecimal amount = new BigDecimal(r.need("amount"));
            if (amount.signum() > 0 && amount.stripTrailingZeros().scale() <= 2) {
                return amount;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Backend.Refused("金额有误");
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    @Override
    public void reset() {
        recharges.clear();
        fees.clear();
        records.clear();
    }
}
