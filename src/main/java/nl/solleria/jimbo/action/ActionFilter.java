package nl.solleria.jimbo.action;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter class with which filter criteria for actions can be defined.
 */
public class ActionFilter {

    Integer actionId = null;

    public ActionFilter(String uri) {
        if (uri != null) {
            // Greedy prefix keeps only the digits after the last slash: "actions/7/42" gives 42,
            // and "actions/42/x" leaves actionId null.
            Matcher matcher = Pattern.compile("^.*/(\\d+)$").matcher(uri);
            if (matcher.find()) {
                // Digits that overflow an int make parseInt throw NumberFormatException.
                this.actionId = Integer.parseInt(matcher.group(1));
            }
        }
    }

    public Integer getActionId() {
        return actionId;
    }
}
