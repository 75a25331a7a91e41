/*
 * Injects JavaScript into the viewer's web view that finds the page's video and forwards its
 * playback events to a SmallApp object in the page. The setup result returns through
 * SmallApp.jsReportSetup, and nothing is injected while the web view is null.
 */
package com.dalrolia.smallapp.viewer.netvid;

import com.dalrolia.util.Logger;

class InjectScriptTask implements Runnable {

  final NetVideoViewer viewer;

  InjectScriptTask(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void run() {
    // Injection is skipped while videoHooked is set.
    if (!viewer.videoHooked) {
      Logger.debug("JS: Video Setup is run");
      if (viewer.webView != null) {
        // The script takes the first video element, or else searches each iframe's document for
        // one, and hooks only a video that is already playing. play, playing and seeked call
        // jsOnPlay with the position and duration, and pause calls jsOnPause. timeupdate calls
        // jsOnPositionUpdate with the current time, and ended calls it with -1. These are attached
        // through addEventListener, or through the on-properties when that is not a function. loop
        // is then turned off and setup reports true, while a missing or paused video reports
        // false. Every call is guarded by a check that SmallApp exists.
        final String script = "" +
            "\tvar video = document.getElementsByTagName('video')[0];" +
            "\tif(video == null){ \tvar iframes = document.getElementsByTagName('IFRAME');     var cnt = iframes.length;" +
            "     for(var i=0;i<cnt;i++){\t\t\tvideo = iframes[i].contentWindow.document.getElementsByTagName('video')[0];" +
            "         if(video){ \t\t\t\tbreak;\t\t\t}\t\t} }" +
            "\tif(video && !video.paused){" +
            "\t\tvar TimeFunc = function(){ \t\tif(SmallApp){ \t\t\tSmallApp.jsOnPositionUpdate(video.currentTime); \t\t}\t\t};" +
            "\t\tvar endFunc = function(){ \t\tif(SmallApp){ \t\t\tSmallApp.jsOnPositionUpdate(-1); \t\t}\t\t};" +
            "\t\tvar resFunc = function(){ \t\tif(SmallApp){ \t\t\tSmallApp.jsOnPlay(video.currentTime,video.duration); \t\t}\t\t};" +
            "\t\tvar pauseFunc = function(){ \t\tif(SmallApp){ \t\t\tSmallApp.jsOnPause(video.currentTime); \t\t}\t\t};" +
            "\t\tif(typeof video.addEventListener == 'function'){   \t\tvideo.addEventListener('play',resFunc);" +
            "   \t\tvideo.addEventListener('playing',resFunc);" +
            "   \t\tvideo.addEventListener('seeked',resFunc);" +
            "   \t\tvideo.addEventListener('pause',pauseFunc);" +
            "   \t\tvideo.addEventListener('ended',endFunc);" +
            "   \t\tvideo.addEventListener('timeupdate',TimeFunc); \t}else{" +
            " \t  \tvideo.onplay = resFunc; \t  \tvideo.onplaying = resFunc;" +
            "   \t\tvideo.onseeked = resFunc;   \t\tvideo.onpause = pauseFunc;" +
            "   \t\tvideo.onended = endFunc;   \t\tvideo.ontimeupdate = TimeFunc;\t\t}" +
            "     video.loop = false; \tif(SmallApp){ \t\tSmallApp.jsReportSetup(true); \t}" +
            "\t}else{ \tif(SmallApp){ \t\tSmallApp.jsReportSetup(false); \t}\t}";
        viewer.webView.evaluateScript(script);
      }
    }
  }
}
