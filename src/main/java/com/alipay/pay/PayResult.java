/*
 * Keeps only the resultStatus field of a raw payment answer, with its surrounding braces removed.
 */
package com.alipay.pay;

public class PayResult {
    private String resultStatus;

    // rawResult: resultStatus={...};memo={...};result={...}
    public PayResult(String rawResult) {
        for (String param : rawResult.split(";")) {
            if (param.startsWith("resultStatus=")) {
                // For example, resultStatus={9000} gives 9000; when no part starts with
                // resultStatus= the status stays null.
                resultStatus = param.substring("resultStatus=".length()).replaceAll("^\\{|\\}$", "");
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
