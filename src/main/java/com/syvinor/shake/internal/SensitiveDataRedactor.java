/*
 * Masks sensitive data in captured network requests, notifications and touch events by replacing
 * text that matches a fixed set of regular expressions with "data_redacted". For a network request
 * it first masks headers by name or value against a list of sensitive keys. It then runs every
 * pattern over the header values and both bodies and writes the results back onto the same request
 * object.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.notification.NotificationData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SensitiveDataRedactor {

    /**
     * Maps a description to its regex, and only the values are used; as a HashMap its iteration
     * order, and so the order in which the patterns apply, is not defined.
     */
    private Map<String, String> patterns = new HashMap<>();

    public SensitiveDataRedactor() {
        patterns.put("Email address regex", "[\\w\\.=-]+@[\\w\\.-]+\\.[\\w]{2,3}");
        patterns.put("IPv4 Address regex", "\\d{1,3}[.]\\d{1,3}[.]\\d{1,3}[.]\\d{1,3}");
        patterns.put("Mastercard number regex",
                "(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)[0-9]{12}");
        patterns.put("Visa numbers regex",
                "\\b([4]\\d{3}[\\s]\\d{4}[\\s]\\d{4}[\\s]\\d{4}|[4]\\d{3}[-]\\d{4}[-]\\d{4}[-\n]\\d{4}|[4]\\d{3}[.]\\d{4}[.]\\d{4}[.]\\d{4}|[4]\\d{3}\\d{4}\\d{4}\\d{4})\\b");
        patterns.put("American express number regex", "3[47][0-9]{13}");
        patterns.put("Credit card number regex",
                "\\b(3[47]\\d{2}([ -]?)(?!(\\d)\\3{5}|123456|234567|345678)\\d{6}\\2(?!(\\d)\\4{4})\\d{5}|((4\\d|5[1-5]|65)\\d{2}|6011)([ -]?)(?!(\\d)\\8{3}|1234|3456|5678)\\d{4}\\7(?!(\\d)\\9{3})\\d{4}\\7\\d{4})\\b");
        patterns.put("Bearer token regex", "Bearer\\s[A-Za-z0-9-.]{36,43}");
    }

    public void redact(NetworkRequest request) {
        // Keys are compared whole, not as substrings: a header named "X-Password" is not matched
        // by "password".
        String[] sensitiveKeys = {"password", "secret", "passwd", "api_key", "apikey", "access_token", "auth_token",
                "credentials", "mysql_pwd", "stripetoken", "Authorization", "Proxy-Authorization", "card[number]"};
        Map<String, String> requestHeaders = request.getRequestHeaders();
        Map<String, String> responseHeaders = request.getResponseHeaders();
        String responseBody = request.getResponseBody();
        String requestBody = request.getRequestBody();

        // Mask headers named like (or holding) a sensitive key
        // Header names match in any case, as HTTP defines them; a header whose value is a
        // sensitive key is redacted too. The value is replaced under the header's own name.
        for (String key : sensitiveKeys) {
            for (Map<String, String> headers : Arrays.asList(requestHeaders, responseHeaders)) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Example: a request header "authorization" matches "Authorization" ignoring
                    // case, and its value becomes "data_redacted".
                    if (key.equalsIgnoreCase(header.getKey()) || key.equals(header.getValue())) {
                        header.setValue("data_redacted");
                    }
                }
            }
        }

        // Each pattern is applied in turn to the result of the one before; null header values are
        // skipped.
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                if (header.getValue() != null) {
                    header.setValue(header.getValue().replaceAll(pattern.getValue(), "data_redacted"));
                }
            }
        }

        for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                if (header.getValue() != null) {
                    header.setValue(header.getValue().replaceAll(pattern.getValue(), "data_redacted"));
                }
            }
        }

        // Both bodies must be non-null here, since replaceAll is called on them directly.
        for (Map.Entry<String, String> pattern : patterns.entrySet()) {
            requestBody = requestBody.replaceAll(pattern.getValue(), "data_redacted");
            responseBody = responseBody.replaceAll(pattern.getValue(), "data_redacted");
        }

        request.setRequestBody(requestBody);
        request.setRequestHeaders(requestHeaders);
        request.setResponseBody(responseBody);
        request.setResponseHeaders(responseHeaders);
    }

    public void redact(NotificationData notification) {
        String title = notification.getTitle();
        String description = notification.getDescription();

        // A null title or description stays null, and the setters still run with it.
        if (title != null) {
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                title = title.replaceAll(pattern.getValue(), "data_redacted");
            }
        }

        if (description != null) {
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                description = description.replaceAll(pattern.getValue(), "data_redacted");
            }
        }

        notification.setTitle(title);
        notification.setDescription(description);
    }

    /**
     * Runs the same pattern pass over the touch event's property text; a null property is written
     * back unchanged.
     */
    public void redact(TouchEvent event) {
        String property = event.getProperty();
        if (property != null) {
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                property = property.replaceAll(pattern.getValue(), "data_redacted");
            }
        }
        event.setProperty(property);
    }
}
