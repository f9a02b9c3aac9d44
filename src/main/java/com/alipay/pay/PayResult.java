package com.alipay.pay;

public class PayResult {
    private String resultStatus;
    private String result;

    // rawResult: resultStatus={...};memo={...};result={...}
    public PayResult(String rawResult) {
        for (String param : rawResult.split(";")) {
            int eq = param.indexOf('=');
            String value = param.substring(eq + 1).replaceAll("^\\{|\\}$", "");
            if (param.startsWith("resultStatus=")) {
                resultStatus = value;
            } else if (param.startsWith("result=")) {
                result = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
