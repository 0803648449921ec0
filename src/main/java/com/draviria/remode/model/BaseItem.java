/*
 * Base for data items, with a public active flag and a string key. DataType pairs each kind of
 * item with a data name string returned by getDataName; for example, TYPE_FAQ gives FAQ.
 */
package com.draviria.remode.model;

public class BaseItem{

    public boolean active;
    /**
     * Holds the same text as the name of the active field.
     */
    public static final String KEY_ACTIVE = "active";
    public String key;

    public enum DataType {
        TYPE_APP_CONFIGURATION("AppConfiguration"),
        TYPE_USER("UserHash"),
        TYPE_APP("Apps"),
        TYPE_VIDEO("TutorialVideos"),
        TYPE_NEWS("News"),
        TYPE_FAQ("FAQ"),
        TYPE_IR_CONFIGURATION("IRConfiguration"),
        TYPE_APP_COMMAND("AppCommand"),
        TYPE_ASSISTANT_USER("AssistantUser"),
        TYPE_ASSISTANT_MATCH("AssistantMatch");

        private String dataName;

        DataType(String dataName) {
            this.dataName = dataName;
        }

        public String getDataName() {
            return dataName;
        }
    }

    public BaseItem() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
