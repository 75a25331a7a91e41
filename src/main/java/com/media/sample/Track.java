package com.media.sample;

import com.media.sdk.core.TrackType;

import java.util.ArrayList;

public class Track {
  TrackType type = TrackType.UNKNOWN;
  long durationUs;
  
  final ArrayList chunks = new ArrayList<>();
  
  ArrayList qualityLevels;
  int trackId;
  String trackName;
  // Fragment address template, with {bitrate} and {start time}.
  String url;
  String language = "und";
}
