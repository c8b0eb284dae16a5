/*
 * GATEWAY STAND-IN: not part of the kit. The payment gateway cannot be had here, so this small HTTP
 * server (JDK com.sun.net.httpserver) plays it on 127.0.0.1 for the tests and the example. It keeps
 * sessions by access key (from stubs/example-session.json, or given by a test), each with its own RSA
 * key pair, and answers the kit's calls from the session and the request. Like a billing sandbox it
 * never approves a payment by itself: every payment is declined unless a test calls approve().
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStandIn {
    public static final String EXAMPLE_SESSIONS = "stubs/example-session.json";
    public static final String EXAMPLE_ACCESS_KEY = "EXAMPLE-ACCESS-KEY";

    private final HttpServer server;
    private final Map<String, Session> sessions = new HashMap<>();

    /** One payment session: what the gateway was told, its key pair and what has happened since. */
    static class Session {
        final JSONObject info;
        final KeyPair keys;
        boolean approved;
        String status = "pending";
        int upiPolls = -1;

        Session(JSONObject info) throws Exception {
            this.info = info;
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
    }

    public GatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in with the example sessions loaded. */
    public static GatewayStandIn startWithExampleSessions() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(EXAMPLE_SESSIONS)), StandardCharsets.UTF_8));
        for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            String key = keys.next();
            gateway.addSession(key, all.getJSONObject(key));
        }
        gateway.server.start();
        return gateway;
    }

    public void addSession(String accessKey, JSONObject info) throws Exception {
        sessions.put(accessKey, new Session(info));
    }

    public JSONObject session(String accessKey) {
        return sessions.get(accessKey).info;
    }

    /** A test's own call: the payments of this session are approved from now on. */
    public void approve(String accessKey) {
        sessions.get(accessKey).approved = true;
    }

    public String transactionStatus(String accessKey) {
        return sessions.get(accessKey).status;
    }

    /** How often the session's UPI status has been asked since its collect request was sent. */
    public int upiStatusChecks(String accessKey) {
        return Math.max(0, sessions.get(accessKey).upiPolls);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = readForm(exchange.getRequestBody());
        Session session = sessions.get(form.get("access_key"));
        String reply;
        String type = "application/json";
        try {
            if (!path.startsWith("/webservice/") && !path.startsWith("/upi/")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else if (session == null) {
                reply = new JSONObject().put("status", false).put("error", "Invalid access key").toString();
            } else if (name.equals("submitInitiatePayment")) {
                reply = paymentPage(session, form);
                type = "text/html";
            } else {
                reply = answer(name, session, form).toString();
            }
        } catch (Exception e) {
            reply = "{\"status\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String name, Session session, Map<String, String> form) throws Exception {
        JSONObject info = session.info;
        switch (name) {
            case "getPaymentInfo":
                return paymentInfo(session);
            case "userCancelRequest":
                session.status = "userCancelled";
                JSONObject finalResponse = transaction(session, "", 0).put("status", "userCancelled")
                        .put("status_code", form.get("status_cancel")).put("cancellation_reason", form.get("cancellation_reason"));
                return new JSONObject().put("status", true).put("final_response", finalResponse);
            case "applyCoupon":
                return applyCoupon(session, form.get("mode_selected_for_discount"), form.get("discount_code"));
            case "deleteSavedCard":
                int card = savedCard(session, form.get("card_id"));
                if (card >= 0)
                    info.getJSONArray("saved_cards").remove(card);
                return new JSONObject().put("status", card >= 0);
            case "checkOlaEligibilty":
                boolean eligible = info.getDouble("ola_money_balance") >= info.getDouble("amount");
                return new JSONObject().put("status", eligible).put("message", eligible
                        ? "Your Ola Money wallet can pay this amount" : "Your Ola Money balance is too low for this payment");
            case "submitInitiateUPI":
                String vpa = form.get("upiVA");
                String handle = vpa.substring(vpa.indexOf('@') + 1);
                if (!info.getJSONArray("upi_handles").toString().contains("\"" + handle + "\""))
                    return new JSONObject().put("status", "false").put("error", "The UPI address " + vpa + " is not supported");
                session.upiPolls = 0;
                return new JSONObject().put("status", "true").put("message", "A payment request has been sent to " + vpa);
            case "checkUpiTransactionStatus":
                // The collect request is pending at the first poll and settled at the next one; a
                // settled transaction (paid, declined or cancelled) keeps its verdict.
                boolean settled = !session.status.equals("pending");
                if ((session.upiPolls < 0 || session.upiPolls++ == 0) && !settled)
                    return new JSONObject().put("status", "false");
                String verdict = settled ? session.status : session.approved ? "success" : "failure";
                return new JSONObject().put("status", "true").put("payment_response", settle(session, "upiview", verdict));
            case "cancelUPIRequest":
                return new JSONObject().put("status", "true").put("payment_response", settle(session, "upiview", "cancelled"));
            default:
                throw new IllegalArgumentException("Unknown endpoint " + name);
        }
    }

    private JSONObject paymentInfo(Session session) throws JSONException {
        JSONObject info = new JSONObject(session.info.toString());
        JSONArray coupons = info.getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            coupon.put("image", baseUrl() + coupon.getString("image"));
        }
        JSONArray emiBanks = info.getJSONArray("emi_banks");
        double amount = info.getDouble("amount");
        for (int i = 0; i < emiBanks.length(); i++) {
            JSONArray plans = emiBanks.getJSONObject(i).getJSONArray("emi_plans");
            for (int j = 0; j < plans.length(); j++) {
                JSONObject plan = plans.getJSONObject(j);
                double instalment = instalment(amount, plan.getDouble("emi_roi"), plan.getInt("emi_months"));
                plan.put("emi_amount", instalment).put("emi_total_cost", round(instalment * plan.getInt("emi_months")));
            }
        }
        return info.put("status", true)
                .put("public_key", Base64.getEncoder().encodeToString(session.keys.getPublic().getEncoded()));
    }

    /** The monthly instalment of a loan of amount at a yearly rate (percent) over months. */
    static double instalment(double amount, double yearlyRate, int months) {
        double monthlyRate = yearlyRate / 1200;
        return round(amount * monthlyRate / (1 - Math.pow(1 + monthlyRate, -months)));
    }

    private JSONObject applyCoupon(Session session, String mode, String code) throws JSONException {
        JSONObject discountCode = discountCode(session, mode, code);
        if (discountCode == null)
            return new JSONObject().put("status", false).put("error", "The code " + code + " is not valid for this payment");
        double amount = session.info.getDouble("amount");
        double discount = round(amount * discountCode.getDouble("discount_percent") / 100);
        JSONObject tdr = new JSONObject().put(mode, new JSONObject().put("offer_type", "Instant discount")
                .put("discount_amount", discount).put("convenience_fee", fee(session, mode, amount - discount)));
        return new JSONObject().put("status", true).put("possible_tdr", tdr.toString())
                .put("discount_desc", discountCode.getString("description")).put("msg", "The code " + code + " is applied");
    }

    /** The session's discount code listed for the mode (saved cards take the card codes, EMI the credit card's), or null. */
    private static JSONObject discountCode(Session session, String mode, String code) throws JSONException {
        JSONArray codes = session.info.getJSONArray("discount_codes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject listed = codes.getJSONObject(i);
            String modes = listed.getString("payment_mode");
            boolean forMode = mode.equals("savedcardview") ? modes.contains("creditcardview") || modes.contains("debitcardview") : modes.contains(creditForEmi(mode));
            if (forMode && listed.getString("discount_code").equals(code))
                return listed;
        }
        return null;
    }

    /** EMI is paid by credit card: it takes the credit card's fee and discount codes. */
    private static String creditForEmi(String mode) {
        return mode.equals("emiview") ? "creditcardview" : mode;
    }

    /** The convenience fee of a mode ("creditcardview" takes the surcharge of "creditcard", as EMI does). */
    private static double fee(Session session, String mode, double amount) throws JSONException {
        if (session.info.getInt("is_customer_surcharge") != 1)
            return 0;
        return round(amount * session.info.getJSONObject("customer_surcharge_details").optDouble(creditForEmi(mode).replace("view", ""), 0) / 100);
    }

    /** What the session charges for the mode, with the discount code when one is posted. */
    private JSONObject transaction(Session session, String mode, double discount) throws JSONException {
        double amount = session.info.getDouble("amount") - discount;
        return new JSONObject().put("txnid", session.info.getString("txn_id")).put("mode", mode)
                .put("amount", round(amount + fee(session, mode, amount))).put("discount_amount", discount);
    }

    private JSONObject settle(Session session, String mode, String status) throws JSONException {
        session.status = status;
        return transaction(session, mode, 0).put("status", status);
    }

    private String paymentPage(Session session, Map<String, String> form) throws Exception {
        String mode = form.get("paymentoption");
        String error;
        try {
            error = check(session, mode, form);
        } catch (Exception e) {
            error = "The payment details could not be read";
        }
        JSONObject verdict;
        if (error != null) {
            verdict = new JSONObject().put("flag", "1").put("msg", "Transaction not allowed").put("msg_desc", error)
                    .put("error_status", mode.endsWith("cardview") || mode.equals("emiview") ? "cardvalidation" : "invalid_request");
        } else {
            double discount = 0;
            JSONObject discountCode = discountCode(session, mode, form.get("discount_code"));
            if (discountCode != null)
                discount = round(session.info.getDouble("amount") * discountCode.getDouble("discount_percent") / 100);
            session.status = session.approved ? "success" : "failure";
            verdict = transaction(session, mode, discount).put("flag", "0").put("status", session.status)
                    .put("discount_code", discountCode == null ? "" : form.get("discount_code"));
        }
        return "<html><body><script>PwePayStatus.onResponse(JSON.stringify(" + verdict + "));</script></body></html>";
    }

    /** Why the posted payment cannot be made, or null when it can. */
    private String check(Session session, String mode, Map<String, String> form) throws Exception {
        boolean noCvv = "on".equals(form.get("checkboxdebit"));
        switch (mode) {
            case "creditcardview":
            case "debitcardview":
            case "emiview":
                if (mode.equals("emiview") && emiPlan(session, new JSONObject(form.get("emi_dict")).getString("emi_id")) == null)
                    return "Unknown EMI plan";
                return checkCard(decrypt(session, form.get("card_num")), decrypt(session, form.get("name_on_card")),
                        noCvv ? null : decrypt(session, form.get("exp_date")), noCvv ? null : decrypt(session, form.get("cvv")));
            case "savedcardview":
                if (savedCard(session, form.get("saved_card_id")) < 0)
                    return "Unknown saved card";
                return noCvv || decrypt(session, form.get("saved_card_cvv")).matches("\\d{3,4}") ? null : "Invalid CVV";
            case "netbankingview":
                String bank = "otherbank".equals(form.get("bankname")) ? form.get("otherbankname") : form.get("bankname");
                return hasBank(session, "Net Banking", bank) ? null : "Unknown bank " + bank;
            case "cashcardview":
                return hasBank(session, "Cash Card", form.get("bankname")) ? null : "Unknown wallet " + form.get("bankname");
            case "debitatmview":
                return hasBank(session, "Debit Card", form.get("bankname")) ? null : "Unknown bank " + form.get("bankname");
            case "olaview":
                return session.info.getDouble("ola_money_balance") >= session.info.getDouble("amount") ? null : "Ola Money balance too low";
            default:
                return "Unknown payment option " + mode;
        }
    }

    static String checkCard(String number, String name, String expiry, String cvv) {
        if (!number.matches("\\d{12,19}") || !luhn(number))
            return "Invalid card number";
        if (name.trim().isEmpty())
            return "Invalid name on card";
        if (expiry != null) {
            Calendar now = Calendar.getInstance();
            if (!expiry.matches("(0[1-9]|1[0-2])/\\d{4}") || Integer.parseInt(expiry.substring(3)) * 12 + Integer.parseInt(expiry.substring(0, 2))
                    < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
                return "Invalid expiry date";
        }
        if (cvv != null && !cvv.matches("\\d{3,4}"))
            return "Invalid CVV";
        return null;
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1)
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The index of the session's saved card with this id, or -1. */
    private static int savedCard(Session session, String cardId) throws JSONException {
        JSONArray cards = session.info.getJSONArray("saved_cards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("saved_card_id").equals(cardId))
                return i;
        }
        return -1;
    }

    private JSONObject emiPlan(Session session, String emiId) throws JSONException {
        JSONArray banks = session.info.getJSONArray("emi_banks");
        for (int i = 0; i < banks.length(); i++) {
            JSONArray plans = banks.getJSONObject(i).getJSONArray("emi_plans");
            for (int j = 0; j < plans.length(); j++) {
                if (plans.getJSONObject(j).getString("emi_id").equals(emiId))
                    return plans.getJSONObject(j);
            }
        }
        return null;
    }

    private static boolean hasBank(Session session, String category, String bankId) throws JSONException {
        JSONArray banks = session.info.getJSONArray("bank_codes");
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.getJSONObject(i);
            if (bank.getString("category").equals(category) && bank.getString("bank_id").equals(bankId))
                return true;
        }
        return false;
    }

    /** A card field as the kit sends it: RSA (PKCS#1 v1.5) with the session's public key, Base64. */
    String decrypt(Session session, String field) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, session.keys.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(field)), StandardCharsets.UTF_8);
    }

    public String decrypt(String accessKey, String field) throws Exception {
        return decrypt(sessions.get(accessKey), field);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : buffer.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
