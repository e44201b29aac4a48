// Stand-in for the account server (a sign-in service that can't be had here), not the real one.
// It serves exactly the paths and JSON of AuthApi (see README), users kept in memory. It answers
// unpaid: no account it makes is VIP or has AI enabled. A forgot-password code is printed on this
// console, as the mail it can't send.
// Run on its own: see README (stubs/).
package com.cyvirel.aipindou.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer {

    /** Beans that one AI credit costs in an exchange. */
    static final int BEANS_PER_CREDIT = 5;
    static final int TRIAL_DAYS = 3;

    static final class User {
        final String username, phone, email, createdAt;
        final LocalDate expireOn;
        String password;
        boolean vip, aiEnabled;
        int beans, credits = 1, streak;
        LocalDate lastSignIn;

        User(String username, String password, String phone, String email) {
            this.username = username; this.password = password; this.phone = phone; this.email = email;
            this.createdAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            this.expireOn = LocalDate.now().plusDays(TRIAL_DAYS);
        }
    }

    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, String> resetCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        AccountServer s = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("account server stand-in on http://127.0.0.1:" + s.port());
    }

    /** A refusal: answered as {"ok":false,"message":...}. */
    private static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new Refused(405, "只接受 POST");
            Map<String, String> in = Json.parseFlat(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            route(ex.getRequestURI().getPath(), in, token, out);
            out.put("ok", true);
        } catch (Refused r) {
            status = r.status;
            out.clear();
            out.put("ok", false);
            out.put("message", r.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out.clear();
            out.put("ok", false);
            out.put("message", "请求格式不对");
        }
        byte[] body = Json.write(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private void route(String path, Map<String, String> in, String token, Map<String, Object> out) throws Refused {
        switch (path) {
            case "/api/register": register(in, out); return;
            case "/api/login": {
                User u = users.get(in.getOrDefault("username", ""));
                if (u == null || !u.password.equals(in.get("password"))) throw new Refused(401, "账号或密码不对");
                String t = UUID.randomUUID().toString();
                tokens.put(t, u.username);
                out.put("token", t);
                out.put("user", entitlement(u));
                return;
            }
            case "/api/status": out.put("user", entitlement(user(token))); return;
            case "/api/signin": {
                User u = user(token);
                LocalDate today = LocalDate.now();
                if (today.equals(u.lastSignIn)) throw new Refused(409, "今天已经签到过了，明天再来吧");
                u.streak = today.minusDays(1).equals(u.lastSignIn) ? u.streak + 1 : 1;
                u.lastSignIn = today;
                u.beans++;
                out.put("message", "签到成功 +1 豆，已连续 " + u.streak + " 天");
                out.put("user", entitlement(u));
                return;
            }
            case "/api/exchange": {
                User u = user(token);
                if (u.beans < BEANS_PER_CREDIT) {
                    throw new Refused(409, "豆子不够：" + BEANS_PER_CREDIT + " 颗豆换 1 次 AI，现在有 " + u.beans + " 颗");
                }
                u.beans -= BEANS_PER_CREDIT;
                u.credits++;
                out.put("message", "兑换成功：" + BEANS_PER_CREDIT + " 颗豆 → 1 次 AI");
                out.put("user", entitlement(u));
                return;
            }
            case "/api/ai/consume": {
                User u = user(token);
                if (u.credits <= 0) throw new Refused(409, "AI 次数用完了，签到攒豆可以兑换");
                u.credits--;
                out.put("user", entitlement(u));
                return;
            }
            case "/api/password/change": {
                User u = user(token);
                if (!u.password.equals(in.get("oldPassword"))) throw new Refused(403, "原密码不对");
                u.password = newPassword(in);
                out.put("message", "密码已修改");
                return;
            }
            case "/api/password/forgot": {
                User u = users.get(in.getOrDefault("username", ""));
                if (u == null || !u.email.equalsIgnoreCase(in.getOrDefault("email", ""))) {
                    throw new Refused(404, "账号和邮箱对不上");
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                resetCodes.put(u.username, code);
                System.out.println("[mail to " + u.email + "] 爱拼豆 password reset code for " + u.username + ": " + code);
                out.put("message", "验证码已发到邮箱 " + u.email);
                return;
            }
            case "/api/password/reset": {
                String name = in.getOrDefault("username", "");
                String code = resetCodes.get(name);
                if (code == null || !code.equals(in.get("code"))) throw new Refused(403, "验证码不对或已失效");
                users.get(name).password = newPassword(in);
                resetCodes.remove(name);
                out.put("message", "密码已重置，用新密码登录吧");
                return;
            }
            case "/api/account/find": {
                List<Object> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (u.phone.equals(in.get("phone"))) {
                        Map<String, Object> a = new LinkedHashMap<>();
                        a.put("username", u.username);
                        a.put("createdAt", u.createdAt);
                        found.add(a);
                    }
                }
                out.put("accounts", found);
                return;
            }
            default: throw new Refused(404, "没有这个接口");
        }
    }

    private void register(Map<String, String> in, Map<String, Object> out) throws Refused {
        String name = in.getOrDefault("username", "").trim();
        String phone = in.getOrDefault("phone", "");
        String email = in.getOrDefault("email", "");
        if (name.isEmpty()) throw new Refused(400, "账号不能为空");
        if (!phone.matches("\\d{11}")) throw new Refused(400, "手机号要填 11 位数字");
        if (!email.contains("@")) throw new Refused(400, "邮箱格式不对");
        User u = new User(name, newPassword(in), phone, email);
        if (users.putIfAbsent(name, u) != null) throw new Refused(409, "这个账号已经被注册了");
        out.put("message", "注册成功");
    }

    private static String newPassword(Map<String, String> in) throws Refused {
        String p = in.containsKey("newPassword") ? in.get("newPassword") : in.getOrDefault("password", "");
        if (p.length() < 6) throw new Refused(400, "密码至少 6 位");
        return p;
    }

    private User user(String token) throws Refused {
        String name = tokens.get(token);
        if (name == null || !users.containsKey(name)) throw new Refused(401, "登录已失效，请重新登录");
        return users.get(name);
    }

    private static Map<String, Object> entitlement(User u) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), u.expireOn);
        boolean expired = !u.vip && days < 0;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("username", u.username);
        e.put("isAdmin", false);
        e.put("roleLabel", u.vip ? "会员" : "普通用户");
        e.put("aiEnabled", u.aiEnabled);
        e.put("expireAt", u.vip ? null : u.expireOn.toString());
        e.put("daysLeft", u.vip ? null : Math.max(days, 0));
        e.put("expired", expired);
        e.put("isVip", u.vip);
        e.put("beans", u.beans);
        e.put("credits", u.credits);
        e.put("streak", u.streak);
        e.put("signedToday", LocalDate.now().equals(u.lastSignIn));
        e.put("sharedToday", false);
        e.put("refCode", "AP" + Integer.toString(Math.abs(u.username.hashCode()) % 1_000_000 + 1_000_000).substring(1));
        return e;
    }
}
