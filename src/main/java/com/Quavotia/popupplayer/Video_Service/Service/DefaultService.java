package com.Quavotia.popupplayer.Video_Service.Service;

/**
 * The single popup that MainActivity starts when the multi-popup setting is off: serviceOne under
 * another name, sharing its statics.
 */
public class DefaultService extends serviceOne {
}
