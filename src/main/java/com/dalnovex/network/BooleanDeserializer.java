/*
 * Gson deserializer that turns either a numeric or a boolean JSON value into a Boolean.
 */
package com.dalnovex.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BooleanDeserializer implements JsonDeserializer<Boolean> {
    @Override
    public Boolean deserialize(JsonElement arg0, Type arg1, JsonDeserializationContext arg2) throws JsonParseException {
        Boolean b;
        try {
            // 1 gives true and any other number false; for true or false, getAsInt throws
            // NumberFormatException, so the value is read as a boolean instead.
            b = arg0.getAsInt() == 1;
        }
        catch (NumberFormatException e){
            b = arg0.getAsBoolean();
        }

        return b;
    }
}
