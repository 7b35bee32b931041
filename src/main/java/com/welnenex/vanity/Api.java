package com.welnenex.vanity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Api {
    static byte[] bytes(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new IOException("File too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static String device(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String value = preferences.getString("vanity-device", null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString("vanity-device", value).apply();
        }
        return value;
    }

    static JSONObject request(Context context, String path, JSONObject body, int timeout) throws Exception {
        JSONObject config;
        try (InputStream stream = context.getAssets().open("client-config.json")) {
            config = new JSONObject(new String(bytes(stream, 200_000), StandardCharsets.UTF_8));
        }
        URI endpoint = new URI(config.getString("endpoint"));
        if (!"https".equals(endpoint.getScheme())) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) endpoint.resolve(path).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + config.getString("token"));
        connection.setRequestProperty("X-Vanity-Device", device(context));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "Vanity/1.0 (Android)");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(bytes(input, 4_000_000), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static boolean allowedImage(URI uri) {
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) return false;
        if (uri.getPort() != -1 && uri.getPort() != 443) return false;
        String host = uri.getHost().toLowerCase();
        if (host.equals("ads-partners.coupang.com")) return true;
        for (String suffix : new String[]{"coupangcdn.com", "kurly.com", "pstatic.net", "phinf.naver.net"}) {
            if (host.equals(suffix) || host.endsWith("." + suffix)) return true;
        }
        return false;
    }

    static File image(Context context, String url) throws Exception {
        URI uri = new URI(url);
        if (!allowedImage(uri)) throw new IOException();
        if (uri.getHost().endsWith("coupangcdn.com")) {
            for (int size : new int[]{1200, 780, 492}) {
                try {
                    return download(context, new URI(url.replaceFirst("/thumbnails/remote/\\d+x\\d+(ex)?/", "/thumbnails/remote/" + size + "x" + size + "$1/")));
                } catch (Exception ignored) {
                }
            }
        }
        return download(context, uri);
    }

    static File download(Context context, URI uri) throws Exception {
        for (int redirects = 0; redirects < 4; redirects++) {
            if (!allowedImage(uri)) throw new IOException();
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    uri = uri.resolve(connection.getHeaderField("Location"));
                    continue;
                }
                if (status != 200 || connection.getContentLengthLong() > 15_000_000) throw new IOException();
                if (connection.getContentType() == null || !connection.getContentType().startsWith("image/")) throw new IOException();
                byte[] data;
                try (InputStream input = connection.getInputStream()) {
                    data = bytes(input, 15_000_000);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (options.outWidth <= 0 || options.outHeight <= 0
                        || options.outWidth > 12000 || options.outHeight > 12000) throw new IOException();
                File file = new File(context.getFilesDir(), UUID.randomUUID() + ".image");
                try (OutputStream output = new FileOutputStream(file)) {
                    output.write(data);
                }
                return file;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException();
    }

    static List<String> parseIngredients(String text) {
        Matcher marker = Pattern.compile("(전성분|성분|Ingredients?)\\s*[:：\\]]?", Pattern.CASE_INSENSITIVE).matcher(text);
        String body = marker.find() && marker.start() < 20 ? text.substring(marker.end()) : text;
        body = body.replaceAll("(?<!\\d)[,，]|[,，](?!\\d)|\\n|·", "\u0001");
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String item : body.split("\u0001")) {
            item = item.trim().replaceAll("^[\\[\\]().\\s]+|[\\[\\]().\\s]+$", "");
            if (item.length() >= 2 && item.length() <= 60) values.add(item);
        }
        return new ArrayList<>(values);
    }

    static String ingredientKey(JSONObject product) {
        Matcher productId = Pattern.compile("/products/(\\d+)").matcher(product.optString("productURL"));
        if (productId.find()) return "cp:" + productId.group(1);
        String barcode = product.optString("barcode").replaceAll("\\D", "");
        return barcode.length() >= 8 && barcode.length() <= 14 ? "bc:" + barcode : null;
    }

    static String coupangProduct(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1) return null;
            if (!"www.coupang.com".equals(host) && !"m.coupang.com".equals(host) && !"mc.coupang.com".equals(host)) return null;
            if (!uri.getPath().matches("^/(vp|vm)/products/[0-9]+/?$")) return null;
            StringBuilder query = new StringBuilder();
            if (uri.getRawQuery() != null) {
                for (String part : uri.getRawQuery().split("&")) {
                    if (part.matches("(itemId|vendorItemId)=[0-9]+")) query.append(query.length() == 0 ? "?" : "&").append(part);
                }
            }
            return "https://www.coupang.com" + uri.getPath().replace("/vm/", "/vp/") + query;
        } catch (Exception exception) {
            return null;
        }
    }
}
