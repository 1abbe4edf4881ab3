package com.welvetra.svoice.model.event;

/**
 * 作品更新事件
 */
public class VoiceWorksUpdateEvent extends RecordBase {

}
