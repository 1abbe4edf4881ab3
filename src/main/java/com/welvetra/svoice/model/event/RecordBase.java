/*
 * Empty base type for event classes such as VoiceWorksUpdateEvent.
 */
package com.welvetra.svoice.model.event;

/**
 * 事件基类
 */

public class RecordBase {
    public RecordBase() {
    }

}
