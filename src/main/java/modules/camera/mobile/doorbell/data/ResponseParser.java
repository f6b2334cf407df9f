/*
 * Turns a device's plain-text answer into blocks with split, then each block into a key/value map
 * with values. VisibleWifi and WifiInfo read their fields through values.
 */
package modules.camera.mobile.doorbell.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a device's "group[index].key=value" lines into one "key=value" block per index.
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    /**
     * The pattern must match the whole trimmed line, capturing the index in group 1 and the rest
     * in group 2; other lines are dropped. If group 1 is "0" and group 2 is ".ssid=Home", block 0
     * gains "ssid=Home". The LinkedHashMap keeps blocks in the order each index first appears.
     */
    public static List<String> split(String response, Pattern pattern) {
        Map<String, StringBuilder> blocks = new LinkedHashMap<>();
        for (String line : response.split("\n")) {
            Matcher matcher = pattern.matcher(line.trim());
            if (matcher.matches()) {
                StringBuilder block = blocks.computeIfAbsent(matcher.group(1), index -> new StringBuilder());
                block.append(matcher.group(2).replaceFirst("^\\.", "")).append('\n');
            }
        }
        List<String> result = new ArrayList<>();
        for (StringBuilder block : blocks.values()) {
            result.add(block.toString());
        }
        return result;
    }

    static Map<String, String> values(String block) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : block.split("\n")) {
            int equals = line.indexOf('=');
            // equals > 0 skips lines with no '=' and lines starting with '=', whose key would be
            // empty. A repeated key keeps its last value.
            if (equals > 0) {
                values.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
        return values;
    }
}
