/* Stand-in backend (see Backend): accounts, sign-in, passwords and profiles. */
package com.welranex.backend;

import java.util.Random;

class Accounts implements Backend.Resettable {

    private final Backend backend;
    private final Random random = new Random();

    Accounts(Backend backend) {
        this.backend = backend;
        backend.register(this);
        backend.call("003", r -> {
            String phone = r.need("mobileNumber");
            if (backend.userByPhoneOrCode(phone) != null) {
                throw new Backend.Refused("该手机号已注册");
            }
            return sendCode(phone);
        });
        backend.call("002", r -> {
            String phone = r.need("phone");
            checkCode(phone, r.get("validateCode"));
            if (backend.userByPhoneOrCode(phone) != null) {
                throw new Backend.Refused("该手机号已注册");
            }
            User user = new User();
            user.userCode = backend.number();
            user.phone = phone;
            user.userName = phone;
            user.password = r.need("userPswd");
            user.nickName = r.need("nickName");
            user.userType = r.number("userType", 0);
            user.sex = r.number("mobileCode", 1);
            backend.users.put(user.userCode, user);
            backend.smsCodes.remove(phone);
            return "true";
        });
        backend.call("001", r -> {
            User user = backend.userByPhoneOrCode(r.need("phone"));
            if (user == null || !user.password.equals(r.get("password"))) {
                throw new Backend.Refused("用户名或密码错误");
            }
            return new Backend.Reply().put("data", user.json()).put("token", backend.login(user));
        });
        backend.call("019", r -> {
            String phone = r.need("phone");
            if (backend.userByPhoneOrCode(phone) == null) {
                throw new Backend.Refused("该手机号未注册");
            }
            return sendCode(phone);
        });
        backend.call("020", r -> {
            String phone = r.need("phone");
            checkCode(phone, r.get("validateCode"));
            User user = backend.userByPhoneOrCode(phone);
            if (user == null) {
                throw new Backend.Refused("该手机号未注册");
            }
            user.password = r.need("newPwd");
            backend.smsCodes.remove(phone);
            return "true";
        });
        backend.call("004", r -> {
            User user = checkPassword(r);
            user.password = r.need("newPwd");
            return "true";
        });
        backend.call("017", r -> {
            User user = checkPassword(r);
            user.payPassword = r.need("newPwd");
            return "true";
        });
        backend.call("040", r -> {
            r.user();
            User user = backend.userByPhoneOrCode(r.need("queryKey"));
            if (user == null) {
                throw new Backend.Refused("用户不存在");
            }
            return user.json();
        });
    }

    private User checkPassword(Backend.Request r) throws Backend.Refused {
        User user = r.user();
        if (!user.password.equals(r.get("oldPwd"))) {
            throw new Backend.Refused("原登录密码错误");
        }
        return user;
    }

    private String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        backend.smsCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return "true";
    }

    private void checkCode(String phone, String code) throws Backend.Refused {
        if (!code.equals(backend.smsCodes.get(phone))) {
            throw new Backend.Refused("验证码错误");
        }
    }

    @Override
    public void reset() {
    }
}
