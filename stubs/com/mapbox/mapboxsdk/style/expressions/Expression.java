/*
 * Stand-in for the Mapbox Maps SDK's style expressions (the SDK is a GL renderer that cannot run here):
 * the filter operators the code uses, evaluated against a feature's properties.
 */
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

/**
 * Builds filter operators as an operator with arguments and evaluates them in Java against a
 * feature's properties, unlike the Mapbox SDK, whose native renderer evaluates expressions.
 */
public class Expression {

    protected final String operator;
    protected final Object[] arguments;

    protected Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression eq(Expression compareOne, String compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression has(String key) {
        return new Expression("has", key);
    }

    public static Expression not(Expression input) {
        return new Expression("!", input);
    }

    public boolean matches(Feature feature) {
        return Boolean.TRUE.equals(evaluate(feature));
    }

    protected Object evaluate(Feature feature) {
        switch (operator) {
            case "all":
                for (Object argument : arguments) {
                    if (!((Expression) argument).matches(feature)) {
                        return false;
                    }
                }
                return true;
            case "!":
                return !((Expression) arguments[0]).matches(feature);
            case "has":
                return feature.hasProperty((String) arguments[0]);
            case "get":
                JsonElement value = feature.getProperty((String) arguments[0]);
                return value instanceof JsonPrimitive && ((JsonPrimitive) value).isString() ? value.getAsString() : value;
            default:
                return arguments[1].equals(((Expression) arguments[0]).evaluate(feature));
        }
    }
}
