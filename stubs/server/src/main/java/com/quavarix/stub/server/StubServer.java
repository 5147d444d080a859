/*
 * Stand-in for the app's backend, which can't be had here: the REST API (normally at https://api.example,
 * every answer wrapped in Result{data, success, error, message, style}) and the gRPC "connector"
 * (connector.YiiijConnector/communicate, YiiijMessage frames with JSON bodies). One process, all state in
 * memory, every answer computed from what earlier requests stored.
 *
 * Usage: java -jar stubs/server/target/stub-server.jar [httpPort=8080] [grpcPort=8081] [--host HOST] [--apk FILE]
 * URLs it hands out (images, pages, APK, connector address) use --host, else the request's Host header.
 */
package com.quavarix.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.MessageType;
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.Period;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Same key and mode as the app's framework/crypto/AesCipher.kt, which encrypts the Alipay result. */
    static final SecretKeySpec AES_KEY = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES");
    static final long DAY = 24L * 3600 * 1000;

    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();
    static final AtomicLong IDS = new AtomicLong(10000);
    static final Object LOCK = new Object();

    static String fixedHost;
    static int grpcPort;
    static Path apkFile;
    static final String VENDOR_KEY = "stub-vendor-" + hex(8);

    // ---------------------------------------------------------------- state
    static class User {
        String id, code, ticket, nickname, brief, avatarImageId, location, pushToken;
        long uid;
        Long birth, vipEnd;
        boolean official;
        float balance;
        final Set<String> blocked = new HashSet<>(), friends = new HashSet<>();
    }

    static class Image { String id; byte[] bytes; Integer width, height; String contentType; }

    static class Msg { String id, from, to, type, text, imageId, videoCallId; long seq, time; boolean read; }

    static class FriendRequest { String id, from, to, message, status; float amount; long time; }

    static class Order { String id, userId, kind, toUserId, message, status; JsonObject item; float price; long time; }

    static class Call { String id, a, b, channelName, channelKey, recordingKey; long created, started, ended, length, countdown; }

    static class Session {
        final StreamObserver<YiiijMessage> out;
        String userId;
        Session(StreamObserver<YiiijMessage> out) { this.out = out; }
        void send(MessageType type, long inReply, JsonElement body) {
            YiiijMessage m = YiiijMessage.newBuilder().setMessageId(IDS.incrementAndGet()).setInReplyMessageId(inReply)
                    .setType(type).setBody(GSON.toJson(body)).build();
            synchronized (this) {
                try { out.onNext(m); } catch (RuntimeException ignored) { }
            }
        }
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> byCode = new HashMap<>(), byTicket = new HashMap<>();
    static final Map<String, Image> images = new HashMap<>();
    static final List<Msg> messages = new ArrayList<>();
    static final Map<String, FriendRequest> requests = new LinkedHashMap<>();
    static final Map<String, Order> orders = new HashMap<>();
    static final Map<String, Call> calls = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final LinkedHashSet<String> waiting = new LinkedHashSet<>();
    static final Map<String, Map<String, Integer>> shareStats = new TreeMap<>();
    static final Map<String, Integer> reports = new HashMap<>();
    static final List<JsonObject> vipPlans = new ArrayList<>();
    static String feedbackUserId, homeImageId;

    public static void main(String[] args) throws Exception {
        List<String> ports = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--host")) fixedHost = args[++i];
            else if (args[i].equals("--apk")) apkFile = Path.of(args[++i]);
            else ports.add(args[i]);
        }
        int httpPort = ports.size() > 0 ? Integer.parseInt(ports.get(0)) : 8080;
        grpcPort = ports.size() > 1 ? Integer.parseInt(ports.get(1)) : 8081;
        imageHost = (fixedHost != null ? hostOnly(fixedHost) : "127.0.0.1") + ":" + httpPort;

        int[][] plans = {{1, 30}, {3, 78}, {12, 258}};
        for (int[] p : plans) {
            JsonObject o = new JsonObject();
            o.addProperty("id", "vip-" + p[0]);
            o.addProperty("price", (float) p[1]);
            o.addProperty("paymentGateway", "Alipay");
            o.addProperty("month", p[0]);
            o.addProperty("name", p[0] + "个月VIP");
            vipPlans.add(o);
        }
        User feedback = newUser(null);
        feedback.nickname = "意见反馈";
        feedback.official = true;
        feedbackUserId = feedback.id;
        homeImageId = storeImage(solidPng(64, 64, 0xFF5A5F)).id;
        feedback.avatarImageId = homeImageId;

        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", StubServer::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();

        MethodDescriptor<YiiijMessage, YiiijMessage> communicate = MethodDescriptor.<YiiijMessage, YiiijMessage>newBuilder()
                .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
                .setFullMethodName(MethodDescriptor.generateFullMethodName("connector.YiiijConnector", "communicate"))
                .setRequestMarshaller(ProtoLiteUtils.marshaller(YiiijMessage.getDefaultInstance()))
                .setResponseMarshaller(ProtoLiteUtils.marshaller(YiiijMessage.getDefaultInstance()))
                .build();
        ServerServiceDefinition service = ServerServiceDefinition.builder("connector.YiiijConnector")
                .addMethod(communicate, ServerCalls.asyncBidiStreamingCall(StubServer::connect)).build();
        Server grpc = NettyServerBuilder.forPort(grpcPort).addService(service).build().start();
        System.out.println("stub server: REST http://" + (fixedHost != null ? fixedHost : "127.0.0.1") + ":" + httpPort
                + "/ , gRPC connector on port " + grpcPort);
        grpc.awaitTermination();
    }

    // ---------------------------------------------------------------- HTTP plumbing
    static class Req {
        HttpExchange ex; String path; Map<String, List<String>> params = new HashMap<>(); byte[] body; User me; String host;
        String p(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        String need(String k) { String v = p(k); if (v == null || v.isEmpty()) throw new ApiError(400, "missing " + k); return v; }
    }

    static class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            r.path = ex.getRequestURI().getPath();
            r.body = ex.getRequestBody().readAllBytes();
            r.host = baseHost(ex);
            imageHost = r.host;
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);

            if (r.path.startsWith("/file/image/")) { serveImage(r); return; }
            if (r.path.startsWith("/page/")) { servePage(r); return; }
            if (r.path.equals("/download/app.apk")) { serveApk(r); return; }
            JsonElement data;
            synchronized (LOCK) {
                r.me = userOf(ex);
                boolean open = r.path.equals("/connect/weixin") || r.path.equals("/user/guid") || r.path.equals("/constants");
                if (!open && r.me == null) throw new ApiError(401, "请重新登录");
                data = route(r);
            }
            JsonObject res = new JsonObject();
            res.add("data", data);
            res.addProperty("success", true);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
        } catch (ApiError e) {
            // The app reads failures from the envelope (ResultToObservable/ErrorHandler), not from the HTTP status.
            JsonObject res = new JsonObject();
            res.addProperty("success", false);
            res.addProperty("error", e.code);
            res.addProperty("message", e.getMessage());
            res.addProperty("style", e.code == 401 ? "toast" : "alert");
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** The ticket travels as "Cookie: t=..." (the app may send several Cookie headers). */
    static User userOf(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies)
            for (String c : header.split(";")) {
                String s = c.trim();
                if (s.startsWith("t=")) {
                    String id = byTicket.get(s.substring(2));
                    if (id != null) return users.get(id);
                }
            }
        return null;
    }

    /** "host:port" for the URLs handed out: --host if given, else the Host header. */
    static String baseHost(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (fixedHost != null) return fixedHost.contains(":") && !fixedHost.startsWith("[") ? fixedHost
                : fixedHost + ":" + ex.getLocalAddress().getPort();
        return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    static String hostOnly(String hostPort) {
        if (hostPort.startsWith("[")) return hostPort.substring(1, hostPort.indexOf(']'));
        int c = hostPort.lastIndexOf(':');
        return c < 0 ? hostPort : hostPort.substring(0, c);
    }

    // ---------------------------------------------------------------- REST endpoints
    static JsonElement route(Req r) {
        User me = r.me;
        switch (r.path) {
            case "/connect/weixin": {
                String code = r.need("code");
                // Here any code signs in, and the openid and access token are made up locally. In
                // WeChat's sign-in flow a server instead trades the code with WeChat for the
                // user's openid and access token.
                User u = byCode.containsKey(code) ? users.get(byCode.get(code)) : newUser(code);
                u.ticket = hex(16);   // earlier tickets stay valid (another device may hold one)
                byTicket.put(u.ticket, u.id);
                JsonObject o = new JsonObject();
                o.addProperty("ticket", u.ticket);
                o.addProperty("openid", "openid-" + u.id);
                o.addProperty("accessToken", hex(16));
                o.add("user", userJson(u, u, r.host));
                return o;
            }
            case "/user/guid": {
                JsonObject o = new JsonObject();
                o.addProperty("guid", UUID.randomUUID().toString());
                return o;
            }
            case "/constants": return constants(r);
            case "/user/profile/view": {
                String id = r.p("userId");
                User u = id == null || id.isEmpty() ? me : user(id);
                JsonObject o = new JsonObject();
                o.add("user", userJson(u, me, r.host));
                if (me != null && u != me) {
                    FriendRequest in = pending(u.id, me.id);
                    if (in != null) o.add("friendRequest", requestJson(in, me, r.host));
                    o.addProperty("hasPendingFriendRequest", pending(me.id, u.id) != null);
                } else o.addProperty("hasPendingFriendRequest", false);
                return o;
            }
            case "/user/profile/modify": {
                if (r.p("nickname") != null) me.nickname = r.p("nickname");
                if (r.p("brief") != null) me.brief = r.p("brief");
                if (r.p("birth") != null) me.birth = Long.parseLong(r.p("birth"));
                if (r.p("avatarImageId") != null) {
                    if (!images.containsKey(r.p("avatarImageId"))) throw new ApiError(404, "图片不存在");
                    me.avatarImageId = r.p("avatarImageId");
                }
                JsonObject o = new JsonObject();
                o.add("user", userJson(me, me, r.host));
                return o;
            }
            case "/user/push/bind/android":
                me.pushToken = r.need("tokenXinge");
                return new JsonObject();
            case "/user/blacklist/block":
            case "/user/blacklist/unblock": {
                User u = user(r.need("userId"));
                if (r.path.endsWith("/block")) me.blocked.add(u.id); else me.blocked.remove(u.id);
                JsonObject o = new JsonObject();
                o.addProperty("userId", u.id);
                return o;
            }
            case "/user/report": {
                User u = user(r.need("userId"));
                reports.merge(u.id, 1, Integer::sum);
                JsonObject o = new JsonObject();
                o.addProperty("userId", u.id);
                o.addProperty("reportCount", reports.get(u.id));
                return o;
            }
            case "/user/coordinate/record": {
                String city = r.p("city"), district = r.p("district");
                me.location = city != null && !city.isEmpty() ? city + (district != null && !district.isEmpty() ? " " + district : "") : r.p("province");
                return new JsonObject();
            }
            case "/friend": return friends(r);
            case "/friend/request/accept":
            case "/friend/request/reject": {
                FriendRequest fr = requests.get(r.need("id"));
                if (fr == null || !fr.to.equals(me.id)) throw new ApiError(404, "好友请求不存在");
                if (!"Pending".equals(fr.status)) throw new ApiError(409, "好友请求已处理");
                if (r.path.endsWith("accept")) {
                    fr.status = "Pass";
                    me.friends.add(fr.from);
                    users.get(fr.from).friends.add(me.id);
                    me.balance += fr.amount;
                } else fr.status = "Reject";
                return requestJson(fr, me, r.host);
            }
            case "/chat/send/text": {
                Msg m = newMsg(me, r.need("toUserId"), "Text");
                m.text = r.need("text");
                return deliver(m, r.p("tempKey"), r.host);
            }
            case "/chat/send/image": {
                Msg m = newMsg(me, r.need("toUserId"), "Image");
                m.imageId = r.need("imageId");
                if (!images.containsKey(m.imageId)) throw new ApiError(404, "图片不存在");
                return deliver(m, r.p("tempKey"), r.host);
            }
            case "/chat/send/video-call": {
                Msg m = newMsg(me, r.need("toUserId"), "VideoCall");
                Call c = newCall(me.id, m.to, 30 * 60 * 1000L, 0);
                m.videoCallId = c.id;
                return deliver(m, null, r.host);
            }
            case "/chat": {
                String cursor = r.p("cursor");
                int count = r.p("count") == null ? 100 : Math.max(1, Integer.parseInt(r.p("count")));
                long after = cursor == null || cursor.isEmpty() ? -1 : Long.parseLong(cursor);
                List<Msg> unread = new ArrayList<>();
                for (Msg m : messages) if (m.to.equals(me.id) && !m.read && m.seq > after) unread.add(m);
                JsonArray list = new JsonArray();
                for (Msg m : unread.subList(0, Math.min(count, unread.size()))) list.add(msgJson(m, me, r.host));
                JsonObject o = new JsonObject();
                o.add("list", list);
                if (unread.size() > count) o.addProperty("nextCursorId", unread.get(count - 1).id);
                return o;
            }
            case "/chat/archive": {
                List<String> ids = r.params.getOrDefault("ids[]", List.of());
                JsonArray ok = new JsonArray();
                for (Msg m : messages)
                    if (m.to.equals(me.id) && ids.contains(m.id)) { m.read = true; ok.add(m.id); }
                JsonObject o = new JsonObject();
                o.add("successIds", ok);
                return o;
            }
            case "/file/upload/image": {
                if (r.body.length == 0) throw new ApiError(400, "empty file");
                JsonObject o = new JsonObject();
                o.add("image", imageJson(storeImage(r.body).id, r.host));
                return o;
            }
            case "/billing/vip": {
                JsonArray list = new JsonArray();
                vipPlans.forEach(p -> list.add(p.deepCopy()));
                JsonObject o = new JsonObject();
                o.add("list", list);
                return o;
            }
            case "/billing/purchase/alipay/vip-account": {
                String planId = r.need("vipOptionId");
                JsonObject plan = vipPlans.stream().filter(p -> p.get("id").getAsString().equals(planId)).findFirst()
                        .orElseThrow(() -> new ApiError(404, "VIP选项不存在"));
                return preOrder(me, "vip", plan, plan.get("price").getAsFloat(), null, null, r.host);
            }
            case "/billing/purchase/alipay/red-envelope-request": {
                float price = Float.parseFloat(r.need("price"));
                if (price < RED_MIN || price > RED_MAX) throw new ApiError(400, "红包金额需在" + RED_MIN + "到" + RED_MAX + "之间");
                String to = user(r.need("toUserId")).id;
                JsonObject item = new JsonObject();
                item.addProperty("id", "red-envelope");
                item.addProperty("price", price);
                item.addProperty("paymentGateway", "Alipay");
                item.addProperty("month", 0);
                item.addProperty("name", "红包");
                return preOrder(me, "red-envelope", item, price, to, r.p("message") == null ? "" : r.p("message"), r.host);
            }
            case "/billing/purchase/alipay-result": return alipayResult(r);
            case "/stat/share/wx-timeline":
            case "/stat/share/wx-appMessage": {
                String channel = r.path.substring("/stat/share/".length());
                String link = r.p("linkId") == null ? "" : r.p("linkId");
                int n = shareStats.computeIfAbsent(channel, k -> new TreeMap<>()).merge(link, 1, Integer::sum);
                JsonObject o = new JsonObject();
                o.addProperty("count", n);
                return o;
            }
            default: throw new ApiError(404, "no such endpoint: " + r.path);
        }
    }

    static final float RED_MIN = 1f, RED_MAX = 200f;
    static final long MATCH_LENGTH = 3 * 60 * 1000L;

    static JsonObject constants(Req r) {
        JsonObject o = new JsonObject();
        JsonObject ip = new JsonObject();
        ip.addProperty("host", hostOnly(r.host));
        ip.addProperty("port", grpcPort);
        JsonObject conn = new JsonObject();
        conn.add("ipv4", ip);
        conn.add("ipv6", ip);
        o.add("connector", conn);
        o.addProperty("redEnvelopeMaxValue", RED_MAX);
        o.addProperty("redEnvelopeMinValue", RED_MIN);
        JsonArray opts = new JsonArray();
        for (float f : new float[]{5f, 10f, 20f, 50f}) opts.add(f);
        o.add("redEnvelopeOption", opts);
        o.addProperty("redEnvelopeMessageTitle", "送个红包，认识一下");
        o.addProperty("redEnvelopeMessageButton", "发红包加好友");
        JsonArray types = new JsonArray();
        String[][] rt = {{"Porn", "色情低俗"}, {"Abuse", "辱骂骚扰"}, {"Fraud", "广告欺诈"}, {"Other", "其他"}};
        for (String[] t : rt) { JsonObject m = new JsonObject(); m.addProperty(t[0], t[1]); types.add(m); }
        o.add("reportType", types);
        JsonObject home = new JsonObject();
        home.addProperty("buttonBackgroundColor", "#FF5A5F");
        home.add("image", imageJson(homeImageId, r.host));
        home.addProperty("titleColor", "#333333");
        home.addProperty("userCount", sessions.size());
        home.addProperty("userCountColor", "#666666");
        home.addProperty("buttonTitleColor", "#FFFFFF");
        o.add("homePageProperties", home);
        o.addProperty("feedbackUserId", feedbackUserId);
        for (String page : new String[]{"Privacy", "Tos", "Vip", "Promotion", "Help", "PaymentRate", "Bd"})
            o.addProperty("url" + page, "http://" + r.host + "/page/" + page.toLowerCase());
        o.addProperty("urlAndroidAPK", "http://" + r.host + "/download/app.apk");
        boolean update = apkFile != null && Files.isRegularFile(apkFile);
        o.addProperty("updateDetails", update ? "新版本：" + apkFile.getFileName() : "");
        o.addProperty("hasUpdateVersionMajor", false);
        o.addProperty("hasUpdateVersionMinor", update);
        return o;
    }

    static JsonObject friends(Req r) {
        User me = r.me;
        JsonArray reqs = new JsonArray();
        for (FriendRequest fr : requests.values())
            if (fr.to.equals(me.id) && "Pending".equals(fr.status)) reqs.add(requestJson(fr, me, r.host));
        List<String> ids = new ArrayList<>(me.friends);
        Collections.sort(ids);
        String cursor = r.p("cursor");
        int count = r.p("count") == null ? 100 : Integer.parseInt(r.p("count"));
        JsonArray list = new JsonArray();
        for (String id : ids)
            if ((cursor == null || cursor.isEmpty() || id.compareTo(cursor) > 0) && list.size() < count)
                list.add(userJson(users.get(id), me, r.host));
        JsonObject o = new JsonObject();
        o.addProperty("newFriendRequestCount", reqs.size());
        o.add("requestList", reqs);
        o.add("list", list);
        return o;
    }

    static JsonObject preOrder(User me, String kind, JsonObject item, float price, String to, String message, String host) {
        Order ord = new Order();
        ord.id = "order-" + IDS.incrementAndGet();
        ord.userId = me.id; ord.kind = kind; ord.item = item; ord.price = price; ord.toUserId = to; ord.message = message;
        ord.status = "Unpaid";
        ord.time = System.currentTimeMillis();
        orders.put(ord.id, ord);
        JsonObject pre = new JsonObject();
        pre.addProperty("orderId", ord.id);
        // Alipay's servers post the payment outcome to notify_url, but this stub has no route for
        // it. An order turns paid only when the app itself reports resultStatus 9000 to
        // alipay-result.
        pre.addProperty("payInfo", "out_trade_no=\"" + ord.id + "\"&subject=\"" + item.get("name").getAsString()
                + "\"&total_fee=\"" + price + "\"&notify_url=\"http://" + host + "/billing/notify\"");
        JsonObject o = new JsonObject();
        o.add("preOrder", pre);
        return o;
    }

    static final Pattern RESULT_STATUS = Pattern.compile("resultStatus=\\{?(\\d+)\\}?");

    static JsonObject alipayResult(Req r) {
        Order ord = orders.get(r.need("orderId"));
        if (ord == null || !ord.userId.equals(r.me.id)) throw new ApiError(404, "订单不存在");
        String result = null;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, AES_KEY);
            result = new String(c.doFinal(Base64.getMimeDecoder().decode(r.need("data"))), StandardCharsets.UTF_8);
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            System.err.println("alipay-result: undecodable data for " + ord.id + ": " + e);
        }
        Matcher m = result == null ? null : RESULT_STATUS.matcher(result);
        boolean paid = m != null && m.find() && m.group(1).equals("9000");
        if (paid && !"Success".equals(ord.status)) {
            ord.status = "Success";
            User me = r.me;
            if (ord.kind.equals("vip")) {
                long from = Math.max(System.currentTimeMillis(), me.vipEnd == null ? 0 : me.vipEnd);
                me.vipEnd = from + ord.item.get("month").getAsInt() * 30L * DAY;
            } else {
                FriendRequest fr = new FriendRequest();
                fr.id = "fr-" + IDS.incrementAndGet();
                fr.from = me.id; fr.to = ord.toUserId; fr.amount = ord.price; fr.message = ord.message;
                fr.status = "Pending";
                fr.time = System.currentTimeMillis();
                requests.put(fr.id, fr);
            }
        }
        JsonObject order = new JsonObject();
        order.addProperty("createTime", ord.time);
        order.addProperty("itemId", ord.item.get("id").getAsString());
        order.add("purchaseItem", ord.item.deepCopy());
        order.addProperty("paymentGatewayType", "Alipay");
        order.addProperty("status", ord.status);
        order.add("user", userJson(r.me, r.me, r.host));
        JsonObject o = new JsonObject();
        o.addProperty("balance", r.me.balance);
        o.add("order", order);
        return o;
    }

    // ---------------------------------------------------------------- model helpers
    static User newUser(String code) {
        User u = new User();
        u.id = String.valueOf(IDS.incrementAndGet());
        u.uid = Long.parseLong(u.id);
        u.code = code;
        u.nickname = "用户" + u.id;
        users.put(u.id, u);
        if (code != null) byCode.put(code, u.id);
        return u;
    }

    static User user(String id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "用户不存在");
        return u;
    }

    static FriendRequest pending(String from, String to) {
        for (FriendRequest fr : requests.values())
            if (fr.from.equals(from) && fr.to.equals(to) && "Pending".equals(fr.status)) return fr;
        return null;
    }

    static Image storeImage(byte[] bytes) {
        Image img = new Image();
        img.id = "img-" + IDS.incrementAndGet();
        img.bytes = bytes;
        img.contentType = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "image/png" : "image/jpeg";
        try {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(bytes));
            if (bi != null) { img.width = bi.getWidth(); img.height = bi.getHeight(); }
        } catch (Exception ignored) { }
        images.put(img.id, img);
        return img;
    }

    static byte[] solidPng(int w, int h, int rgb) throws IOException {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) bi.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", out);
        return out.toByteArray();
    }

    static JsonObject imageJson(String id, String host) {
        if (id == null) return null;
        Image img = images.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        if (img.width != null) { o.addProperty("width", img.width); o.addProperty("height", img.height); }
        JsonArray t = new JsonArray();
        // ImageModel.getUrlList puts the width into the first %@ and the height into the second.
        t.add("http://" + host + "/file/image/" + id + "/%@x%@");
        o.add("urlTemplateList", t);
        return o;
    }

    static JsonObject userJson(User u, User viewer, String host) {
        JsonObject o = new JsonObject();
        long now = System.currentTimeMillis();
        o.addProperty("id", u.id);
        o.addProperty("profileIncomplete", !u.official && (u.avatarImageId == null || u.birth == null));
        o.addProperty("me", viewer != null && viewer.id.equals(u.id));
        if (u.brief != null) o.addProperty("brief", u.brief);
        o.addProperty("nickname", u.nickname);
        if (u.avatarImageId != null) {
            o.add("avatarImage", imageJson(u.avatarImageId, host));
            o.addProperty("avatarCertStatus", "Pass");
        }
        if (u.birth != null) {
            LocalDate b = LocalDate.ofInstant(java.time.Instant.ofEpochMilli(u.birth), ZoneId.systemDefault());
            o.addProperty("birthdayMillis", u.birth);
            o.addProperty("age", Period.between(b, LocalDate.now()).getYears());
            o.addProperty("zodiac", zodiac(b.getMonthValue(), b.getDayOfMonth()));
        }
        o.addProperty("friend", viewer != null && viewer.friends.contains(u.id));
        o.addProperty("block", viewer != null && viewer.blocked.contains(u.id));
        if (u.vipEnd != null) o.addProperty("vipEndTimestamp", u.vipEnd);
        o.addProperty("vip", u.vipEnd != null && u.vipEnd > now);
        if (u.location != null) o.addProperty("location", u.location);
        o.addProperty("banned", false);
        o.addProperty("canReply", viewer == null || !u.blocked.contains(viewer.id));
        o.addProperty("officialUser", u.official);
        return o;
    }

    static String zodiac(int month, int day) {
        String[] names = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        int[] starts = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        return day < starts[month - 1] ? names[month - 1] : names[month];
    }

    static JsonObject requestJson(FriendRequest fr, User viewer, String host) {
        User from = users.get(fr.from);
        JsonObject o = new JsonObject();
        o.addProperty("id", fr.id);
        o.addProperty("redEnvelopeAmount", fr.amount);
        o.add("fromUser", userJson(from, viewer, host));
        o.addProperty("createTime", fr.time);
        o.addProperty("message", fr.message);
        o.addProperty("status", fr.status);
        o.addProperty("redEnvelopeReceiveMessage", "你收到了" + from.nickname + "的红包 ¥" + fr.amount);
        o.addProperty("autoRejectTips", "不接受将在" + new java.text.SimpleDateFormat("MM-dd HH:mm")
                .format(new Date(fr.time + DAY)) + "后自动退回");
        return o;
    }

    static Msg newMsg(User me, String toUserId, String type) {
        User to = user(toUserId);
        if (to.blocked.contains(me.id)) throw new ApiError(403, "对方已将你拉黑");
        Msg m = new Msg();
        m.seq = IDS.incrementAndGet();
        m.id = String.valueOf(m.seq);
        m.from = me.id; m.to = to.id; m.type = type;
        m.time = System.currentTimeMillis();
        return m;
    }

    /** Stores the message, pushes it to a connected recipient, and answers the sender's copy with its tempKey. */
    static JsonObject deliver(Msg m, String tempKey, String host) {
        messages.add(m);
        User to = users.get(m.to), from = users.get(m.from);
        Session s = sessions.get(to.id);
        if (s != null) {
            JsonObject body = new JsonObject();
            body.add("message", msgJson(m, to, host));
            s.send(MessageType.ChatNewMessage, 0, body);
        }
        JsonObject mine = msgJson(m, from, host);
        if (tempKey != null) mine.addProperty("tempKey", tempKey);
        JsonArray list = new JsonArray();
        list.add(mine);
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    static JsonObject msgJson(Msg m, User viewer, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        if (m.text != null) o.addProperty("text", m.text);
        o.addProperty("createTimeMillis", m.time);
        o.addProperty("state", "Success");
        o.add("sender", userJson(users.get(m.from), viewer, host));
        o.add("links", new JsonArray());
        if (m.imageId != null) o.add("image", imageJson(m.imageId, host));
        if (m.videoCallId != null) o.add("videoCall", callJson(calls.get(m.videoCallId), viewer.id));
        o.addProperty("type", m.type);
        return o;
    }

    static Call newCall(String a, String b, long length, long countdown) {
        Call c = new Call();
        c.id = "call-" + IDS.incrementAndGet();
        c.a = a; c.b = b;
        c.channelName = "channel-" + c.id;
        c.channelKey = hex(16);
        c.recordingKey = hex(16);
        c.created = System.currentTimeMillis();
        c.length = length; c.countdown = countdown;
        calls.put(c.id, c);
        return c;
    }

    /** As seen by viewer: uid is the viewer's own, toUid the other party's. */
    static JsonObject callJson(Call c, String viewer) {
        String other = c.a.equals(viewer) ? c.b : c.a;
        JsonObject o = new JsonObject();
        o.addProperty("vendorKey", VENDOR_KEY);
        o.addProperty("channelName", c.channelName);
        o.addProperty("channelKey", c.channelKey);
        o.addProperty("recordingKey", c.recordingKey);
        o.addProperty("uid", users.get(viewer).uid);
        o.addProperty("toUid", users.get(other).uid);
        o.addProperty("id", c.id);
        o.addProperty("sessionLengthMillis", c.length);
        o.addProperty("sessionBeginCountdownMillis", c.countdown);
        return o;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- files and pages
    static void serveImage(Req r) throws IOException {
        String[] parts = r.path.split("/");   // "", "file", "image", id, "WxH"
        Image img;
        synchronized (LOCK) { img = parts.length > 3 ? images.get(parts[3]) : null; }
        if (img == null) { send(r.ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8)); return; }
        send(r.ex, 200, img.contentType, img.bytes);
    }

    static void servePage(Req r) throws IOException {
        String name = r.path.substring("/page/".length());
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(name).append("</title></head><body><h1>").append(name).append("</h1>");
        synchronized (LOCK) {
            User me = userOf(r.ex);
            if (me != null) sb.append("<p>").append(me.nickname).append("</p>");
            if (name.equals("vip")) for (JsonObject p : vipPlans)
                sb.append("<p>").append(p.get("name").getAsString()).append(": ¥").append(p.get("price").getAsFloat()).append("</p>");
            if (name.equals("paymentrate")) sb.append("<p>红包金额 ¥").append(RED_MIN).append(" - ¥").append(RED_MAX).append("</p>");
        }
        send(r.ex, 200, "text/html; charset=utf-8", sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static void serveApk(Req r) throws IOException {
        if (apkFile == null || !Files.isRegularFile(apkFile)) { send(r.ex, 404, "text/plain", "no apk".getBytes(StandardCharsets.UTF_8)); return; }
        send(r.ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apkFile));
    }

    // ---------------------------------------------------------------- connector
    static StreamObserver<YiiijMessage> connect(StreamObserver<YiiijMessage> out) {
        Session s = new Session(out);
        return new StreamObserver<YiiijMessage>() {
            @Override public void onNext(YiiijMessage msg) {
                synchronized (LOCK) {
                    try { onMessage(s, msg); } catch (RuntimeException e) { e.printStackTrace(); }
                }
            }
            @Override public void onError(Throwable t) { drop(s); }
            @Override public void onCompleted() {
                drop(s);
                synchronized (s) { try { out.onCompleted(); } catch (RuntimeException ignored) { } }
            }
        };
    }

    static void drop(Session s) {
        synchronized (LOCK) {
            if (s.userId != null && sessions.get(s.userId) == s) {
                sessions.remove(s.userId);
                waiting.remove(s.userId);
            }
        }
    }

    static void onMessage(Session s, YiiijMessage msg) {
        JsonObject body = msg.getBody().isEmpty() ? new JsonObject() : GSON.fromJson(msg.getBody(), JsonObject.class);
        long id = msg.getMessageId();
        if (msg.getType() == MessageType.Auth) {
            String ticket = body.has("ticket") && !body.get("ticket").isJsonNull() ? body.get("ticket").getAsString() : "";
            String userId = byTicket.get(ticket);
            if (userId == null) {
                synchronized (s) { try { s.out.onError(Status.UNAUTHENTICATED.withDescription("unknown ticket").asRuntimeException()); } catch (RuntimeException ignored) { } }
                return;
            }
            Session old = sessions.put(userId, s);
            if (old != null && old != s) synchronized (old) { try { old.out.onCompleted(); } catch (RuntimeException ignored) { } }
            s.userId = userId;
            JsonObject reply = new JsonObject();
            reply.addProperty("userId", userId);
            s.send(MessageType.RequestReply, id, reply);
            return;
        }
        if (s.userId == null || sessions.get(s.userId) != s) {
            synchronized (s) { try { s.out.onError(Status.UNAUTHENTICATED.withDescription("auth first").asRuntimeException()); } catch (RuntimeException ignored) { } }
            return;
        }
        User me = users.get(s.userId);
        JsonObject reply = new JsonObject();
        switch (msg.getType()) {
            case Heartbeat:
                if (body.has("waitingMatch") && !body.get("waitingMatch").getAsBoolean()) waiting.remove(me.id);
                reply.addProperty("timestamp", System.currentTimeMillis());
                s.send(MessageType.RequestReply, id, reply);
                break;
            case MatchStatusEnter: {
                waiting.add(me.id);
                reply.addProperty("tipsTitle", "小贴士");
                reply.addProperty("tipsLine", "匹配成功后可视频聊天 " + MATCH_LENGTH / 60000 + " 分钟");
                reply.addProperty("titleLine1", "正在为你寻找有趣的人");
                reply.addProperty("titleLine2", sessions.size() + " 人在线，" + waiting.size() + " 人正在等待");
                s.send(MessageType.MatchStatusEnterReply, id, reply);
                match(me);
                break;
            }
            case MatchStatusLeave:
                waiting.remove(me.id);
                s.send(MessageType.RequestReply, id, reply);
                break;
            case VideoCallStart: {
                Call c = callOf(body, me);
                if (c != null && c.started == 0) c.started = System.currentTimeMillis();
                s.send(MessageType.RequestReply, id, reply);
                break;
            }
            case VideoCallEnd: {
                Call c = callOf(body, me);
                if (c != null && c.ended == 0) {
                    c.ended = System.currentTimeMillis();
                    Session other = sessions.get(c.a.equals(me.id) ? c.b : c.a);
                    boolean skip = body.has("skip") && body.get("skip").getAsBoolean();
                    if (other != null) {
                        JsonObject ev = new JsonObject();
                        ev.addProperty("videoCallId", c.id);
                        other.send(skip ? MessageType.MatchCallSkip : MessageType.VideoCallEnd, 0, ev);
                    }
                }
                s.send(MessageType.RequestReply, id, reply);
                break;
            }
            default:
                s.send(MessageType.RequestReply, id, reply);
        }
    }

    static Call callOf(JsonObject body, User me) {
        if (!body.has("videoCallId") || body.get("videoCallId").isJsonNull()) return null;
        Call c = calls.get(body.get("videoCallId").getAsString());
        return c != null && (c.a.equals(me.id) || c.b.equals(me.id)) ? c : null;
    }

    /** Pairs me with the longest-waiting other user (neither having blocked the other). */
    static void match(User me) {
        for (String otherId : waiting) {
            User other = users.get(otherId);
            if (otherId.equals(me.id) || me.blocked.contains(otherId) || other.blocked.contains(me.id)) continue;
            waiting.remove(me.id);
            waiting.remove(otherId);
            Call c = newCall(me.id, otherId, MATCH_LENGTH, 5000L);
            for (User u : new User[]{me, other}) {
                User peer = u == me ? other : me;
                JsonObject ev = new JsonObject();
                ev.add("videoCall", callJson(c, u.id));
                ev.add("user", userJson(peer, u, imageHost));
                sessions.get(u.id).send(MessageType.MatchNewUser, 0, ev);
            }
            return;
        }
    }

    /** Host:port of the most recent REST request, for image URLs sent over the connector. */
    static volatile String imageHost = "127.0.0.1:8080";
}
