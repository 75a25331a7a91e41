package com.media.sample;

import com.media.sdk.core.TrackType;

import java.util.ArrayList;

public class Track {
  TrackType type = TrackType.UNKNOWN;
  long durationUs;
  
  final ArrayList samples = new ArrayList<>();
  
  ArrayList entries;
  int trackId;
  String trackName;
  // Fragment address template, with {bitrate} and {start time}.
  String url;
  String language = "und";
}
