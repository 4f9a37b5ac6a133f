// Stand-in for the backend's sign-in, captcha, seat-limit, agent status and sign-out routes (see BackendServer).
package backend;

import static backend.BackendServer.AGENT;
import static backend.BackendServer.OPEN;
import static backend.BackendServer.SEAT_LIMITED;
import static backend.BackendServer.error;
import static backend.BackendServer.event;
import static backend.BackendServer.id;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.png;
import static backend.BackendServer.publicAgent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class SessionRoutes {
    /** Failed sign-ins for one e-mail after which a captcha is asked for. */
    static final int FAILURES_BEFORE_CAPTCHA = 3;
    private static final String[] PROFILE_KEYS = {"nickname", "signature", "avatar", "realname", "public_email",
            "public_cellphone", "qq", "weixin", "telephone", "cellphone"};

    /** The code in dark letters on a light ground, large enough for a person to read and type. */
    static BufferedImage captchaImage(String code) {
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x333333));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
        g.drawString(code, 12, 36);
        g.dispose();
        return image;
    }

    static void install(final BackendServer s) {
        s.route("POST /sign_in", OPEN, r -> {
            String email = r.str("email");
            int failed = s.failures.getOrDefault(email, 0);
            if (failed >= FAILURES_BEFORE_CAPTCHA && !captchaPasses(s, r.raw.getHeader("Captcha-Token"), r.raw.getHeader("Captcha-Value"))) {
                return error(400, "验证码错误", "captcha_needed", true);
            }
            JsonObject agent = s.find("agents", "email", email);
            if (agent == null || !agent.get("password").getAsString().equals(r.str("password"))) {
                s.failures.put(email, failed + 1);
                return error(400, "邮箱或密码错误", "captcha_needed", failed + 1 >= FAILURES_BEFORE_CAPTCHA);
            }
            s.failures.remove(email);
            String token = UUID.randomUUID().toString();
            int seats = s.enterprise().getAsJsonObject("plan").get("pay_agent_quantity").getAsInt();
            if (!s.tokens.containsValue(id(agent)) && new HashSet<>(s.tokens.values()).size() >= seats) {
                s.tmpTokens.put(token, id(agent));
                return error(403, "在线座席数已达上限", "code", 1, "token", token);
            }
            s.tokens.put(token, id(agent));
            setOnline(s, agent, true);
            return ok(obj("token", token, "agent_id", id(agent), "ent_id", id(s.enterprise()),
                    "browser_id_prefix", s.enterprise().get("browser_id_prefix").getAsString()));
        });
        s.route("POST /captchas", OPEN, r -> {
            String token = UUID.randomUUID().toString();
            StringBuilder value = new StringBuilder();
            Random random = new Random();
            for (int i = 0; i < 4; i++) value.append("ABCDEFGHJKMNPQRSTUVWXYZ23456789".charAt(random.nextInt(31)));
            s.captchas.put(token, value.toString());
            return ok(obj("captcha_token", token, "captcha_image_url", "captchas/" + token + ".png"));
        });
        s.route("GET /captchas/{file}", OPEN, r -> {
            String value = s.captchas.get(r.path.get("file").replace(".png", ""));
            return value == null ? error(404, "验证码不存在") : png(captchaImage(value));
        });
        s.route("POST /request_reset", OPEN, r -> {
            if ("true".equals(r.raw.getHeader("Captcha-Needed"))
                    && !captchaPasses(s, r.raw.getHeader("Captcha-Token"), r.raw.getHeader("Captcha-Value"))) {
                return error(400, "验证码错误");
            }
            if (s.find("agents", "email", r.str("email")) == null) return error(400, "该邮箱未注册");
            return ok(obj("success", true));
        });
        s.route("GET /agent/online/status", SEAT_LIMITED, r -> {
            JsonArray admins = new JsonArray(), online = new JsonArray();
            for (JsonElement e : s.data.getAsJsonArray("agents")) {
                JsonObject a = e.getAsJsonObject();
                if ("admin".equals(a.get("privilege").getAsString())) admins.add(publicAgent(a));
                if (s.tokens.containsValue(id(a))) online.add(publicAgent(a));
            }
            return ok(obj("agent", publicAgent(r.agent), "admin_agents", admins, "online_agents", online,
                    "ent", obj("id", id(s.enterprise()), "name", s.enterprise().get("name").getAsString()),
                    "ent_plan", s.enterprise().get("plan")));
        });
        s.route("POST /agent/tmp_kick_person_offline", SEAT_LIMITED, r ->
                kick(s, r.agent, r.body.get("agent_id").getAsLong(), "admin".equals(r.agent.get("privilege").getAsString())));
        s.route("POST /agent/kick_person_offline", AGENT, r ->
                kick(s, r.agent, r.body.get("agent_id").getAsLong(), hasPerm(s, r.agent, "change_agent_online_status")));
        s.route("GET /agent/info", AGENT, r -> {
            JsonObject info = publicAgent(r.agent);
            info.add("privilege_range", r.agent.get("privilege_range"));
            return ok(info);
        });
        s.route("GET /agent/agents/{id}/perms_ranges", AGENT, r -> {
            JsonObject agent = s.agent(r.pathId("id"));
            if (agent == null) return error(404, "客服不存在");
            JsonObject role = s.data.getAsJsonObject("roles").getAsJsonObject(agent.get("role").getAsString());
            return ok(obj("perms", role, "ranges", agent.get("privilege_range")));
        });
        s.route("PUT /agent/agents/{id}/status", AGENT, r -> {
            JsonObject agent = s.agent(r.pathId("id"));
            if (agent != r.agent && !hasPerm(s, r.agent, "change_agent_online_status")) return error(403, "没有权限");
            agent.addProperty("status", r.str("status"));
            s.push(null, event("agent_update", "", publicAgent(agent)));
            return ok(publicAgent(agent));
        });
        s.route("PUT /agent/agents/{id}", AGENT, r -> {
            JsonObject agent = s.agent(r.pathId("id"));
            if (agent != r.agent) return error(403, "没有权限");
            if ("1".equals(r.query("resetpasswordflag"))) {
                if (!agent.get("password").getAsString().equals(r.str("password"))) return error(400, "原密码错误");
                if (!r.str("new_password").equals(r.str("repeat_password"))) return error(400, "两次输入的密码不一致");
                agent.addProperty("password", r.str("new_password"));
            }
            for (String key : PROFILE_KEYS) {
                if (r.body.has(key)) agent.add(key, r.body.get(key));
            }
            s.push(null, event("agent_update", "", publicAgent(agent)));
            return ok(publicAgent(agent));
        });
        s.route("POST /agent/open_pns_by_token", AGENT, r -> {
            String alias = "agent_" + id(r.agent);
            s.data.getAsJsonObject("pns").add(alias, obj("platform", r.str("platform"), "agent_id", id(r.agent)));
            return ok(obj("success", true, "alias", alias));
        });
        s.route("POST /agent/close_pns_by_token", AGENT, r -> {
            s.data.getAsJsonObject("pns").remove("agent_" + id(r.agent));
            return ok(obj("success", true));
        });
        s.route("POST /logout", AGENT, r -> {
            s.tokens.remove(r.raw.getHeader("Authorization"));
            if (!s.tokens.containsValue(id(r.agent))) setOnline(s, r.agent, false);
            return ok(obj("success", true));
        });
    }

    /** A captcha is good once: the value must match the one issued with the token, letter case aside. */
    private static boolean captchaPasses(BackendServer s, String token, String value) {
        String issued = token == null ? null : s.captchas.remove(token);
        return issued != null && issued.equalsIgnoreCase(value);
    }

    static boolean hasPerm(BackendServer s, JsonObject agent, String key) {
        JsonObject role = s.data.getAsJsonObject("roles").getAsJsonObject(agent.get("role").getAsString());
        for (String area : role.keySet()) {
            for (JsonElement item : role.getAsJsonArray(area)) {
                if (key.equals(item.getAsJsonObject().get("key").getAsString())) return true;
            }
        }
        return false;
    }

    private static void setOnline(BackendServer s, JsonObject agent, boolean online) {
        agent.addProperty("is_online", online);
        s.push(null, event("agent_update", "", publicAgent(agent)));
    }

    /** Signs the agent out everywhere, frees its seat and tells it who did it (KickOffEvent reads realname). */
    private static MockResponse kick(BackendServer s, JsonObject by, long agentId, boolean allowed) {
        JsonObject agent = s.agent(agentId);
        if (!allowed || agent == null) return ok(obj("success", false, "message", "没有权限"));
        JsonObject kicked = event("agent_kicked", "", obj("agent_id", agentId));
        kicked.addProperty("realname", by.get("realname").getAsString());
        s.push(agentId, kicked);
        s.tokens.values().removeIf(id -> id == agentId);
        setOnline(s, agent, false);
        return ok(obj("success", true));
    }
}
