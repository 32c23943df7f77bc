package ru.privevik.pay.json;

/**
 * Implemented by objects that can turn themselves into JSON text for sending.
 */
public interface JSONString {

    /**
     * Get the JSON string for transferring data
     *  
     * @return String get the JSON text
     */
    public String toJSONString();    
}
