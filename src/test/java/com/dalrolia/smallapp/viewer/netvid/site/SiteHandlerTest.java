/*
 * Checks the URL rules of the three site handlers directly, with no viewer running. Ids, playlist
 * ids and start times are read out of watch, embed, short and playlist links. Watch, embed and
 * search URIs are built back from those parts, and typed or shared addresses are told apart from
 * search text. Parsing and building use the same ids, so a change to either side shows up as a
 * mismatch.
 */
package com.dalrolia.smallapp.viewer.netvid.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The three sites' URL rules: what is read from a URL, what is built from an id, and which texts
 * are addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteHandlerTest {
    private final YoutubeSite youtube = new YoutubeSite();
    private final DailymotionSite dailymotion = new DailymotionSite();
    private final TwitchSite twitch = new TwitchSite();

    @Test
    public void idsPlaylistsAndStartTimesAreReadFromEachSitesUrls() {
        // The start time is read as 30 from t=30s, the s suffix dropped.
        String watch = "https://www.youtube.com/watch?v=abcdefghijk&list=PLxyz&t=30s";
        assertEquals("abcdefghijk", youtube.getVideoId(watch));
        // Short youtu.be and embed links give the same id as the watch page.
        assertEquals("abcdefghijk", youtube.getVideoId("https://youtu.be/abcdefghijk"));
        assertEquals("abcdefghijk", youtube.getVideoId("https://www.youtube.com/embed/abcdefghijk?start=5"));
        // A results page has no video id.
        assertNull(youtube.getVideoId("https://www.youtube.com/results?q=a"));
        assertEquals("PLxyz", youtube.getPlaylistId(watch));
        assertEquals("30", youtube.getStartTime(watch));
        // Only t gives a start time; another numeric parameter such as feat does not.
        assertNull(youtube.getStartTime("https://www.youtube.com/watch?v=abcdefghijk&feat=12"));

        String playlist = "http://www.dailymotion.com/playlist/x5p?html=1&autoplay=1&start=30#video=x7abc";
        assertEquals("x7abc", dailymotion.getVideoId("http://www.dailymotion.com/video/x7abc_title"));
        // On a playlist link the video id comes from the #video= fragment.
        assertEquals("x7abc", dailymotion.getVideoId(playlist));
        // A playlist link without that fragment names no video, yet its playlist id x5p is read
        // with the _name suffix dropped.
        assertNull(dailymotion.getVideoId("http://www.dailymotion.com/playlist/x5p_name"));
        assertEquals("x5p", dailymotion.getPlaylistId(playlist));
        assertEquals("x5p", dailymotion.getPlaylistId("http://www.dailymotion.com/playlist/x5p_name"));
        // start=30 in the playlist link is read as the start time.
        assertEquals("30", dailymotion.getStartTime(playlist));

        // The channel is read from the path with /hls ignored; directory and search pages name no
        // channel.
        assertEquals("somechannel", twitch.getVideoId("http://www.twitch.tv/somechannel/hls"));
        assertNull(twitch.getVideoId("http://www.twitch.tv/directory/game/Chess"));
        assertNull(twitch.getVideoId(twitch.getSearchUri("chess").toString()));
    }

    @Test
    public void watchEmbedAndSearchPagesAreBuiltPerSiteAndEmbedsRecognised() {
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk&list=PLxyz&t=30s",
                youtube.getWatchUri("abcdefghijk", "PLxyz", 30).toString());
        String embed = youtube.getEmbedUri("abcdefghijk", null, 5).toString();
        // A null playlist adds nothing; the embed carries fixed player parameters and start=5.
        assertEquals("https://www.youtube.com/embed/abcdefghijk?fs=0&controls=2&autoplay=1&start=5", embed);
        assertTrue(youtube.isEmbedUrl(embed));
        assertFalse(youtube.isEmbedUrl("https://www.youtube.com/watch?v=abcdefghijk"));
        // The space becomes %20 and & becomes %26, so the query stays one parameter.
        assertEquals("https://www.youtube.com/results?q=a%20b%26c", youtube.getSearchUri("a b&c").toString());

        assertEquals("http://www.dailymotion.com/playlist/x5p?html=1&autoplay=1&start=30#video=x7abc",
                dailymotion.getWatchUri("x7abc", "x5p", 30).toString());
        embed = dailymotion.getEmbedUri("x7abc", null, 0).toString();
        assertEquals("http://www.dailymotion.com/embed/video/x7abc?html=1&autoplay=1&start=0", embed);
        assertTrue(dailymotion.isEmbedUrl(embed));
        assertEquals("http://www.dailymotion.com/search/a%20b%26c", dailymotion.getSearchUri("a b&c").toString());

        // The Twitch handler ignores playlist and time when building the channel page.
        assertEquals("http://www.twitch.tv/somechannel", twitch.getWatchUri("somechannel", null, 0).toString());
        assertTrue(twitch.isEmbedUrl(twitch.getEmbedUri("somechannel", null, 0).toString()));
        assertFalse(twitch.isEmbedUrl("http://www.twitch.tv/somechannel"));
        assertEquals("http://www.twitch.tv/search?query=a%20b%26c", twitch.getSearchUri("a b&c").toString());
    }

    @Test
    public void searchTextsNamingASiteAreNoAddressesButTypedAndSharedAddressesAre() {
        // Texts naming a site, even as youtube.com followed by words, are no addresses, so forUrl
        // returns null.
        assertNull(SiteHandler.forUrl("youtube tutorial"));
        assertNull(SiteHandler.forUrl("dailymotion compilation"));
        assertNull(SiteHandler.forUrl("twitch tv highlights"));
        assertNull(SiteHandler.forUrl("youtube.com tips"));

        assertEquals("https://youtu.be/abcdefghijk", youtube.parseUrl("youtu.be/abcdefghijk").toString());
        // A missing scheme becomes https, and an address inside surrounding text is picked out.
        assertEquals("https://youtu.be/abcdefghijk", youtube.parseUrl("Look: https://youtu.be/abcdefghijk").toString());
        // Even without a scheme, a Dailymotion video path selects DailymotionSite.
        assertTrue(SiteHandler.forUrl("www.dailymotion.com/video/x7abc") instanceof DailymotionSite);
        assertEquals("https://twitch.tv/somechannel", twitch.parseUrl("twitch.tv/somechannel").toString());
    }
}
