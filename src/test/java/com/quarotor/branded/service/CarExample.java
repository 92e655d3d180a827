package com.quarotor.branded.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The car's part, run with `mvn -q test -Dtest=CarExample`: browses the podcasts, plays one from
 * its media id and pauses it, through PlayerJobsTest's stand-in for Android Auto and the host.
 */
@RunWith(RobolectricTestRunner.class)
public class CarExample {

    @Test
    public void drive() {
        PlayerJobsTest car = new PlayerJobsTest();
        car.connect();
        PlayerJobsTest.storePodcasts();
        System.out.println("root: " + car.children("rootMediaId"));
        System.out.println("playlist a: " + car.children("a"));

        car.playFromMediaId("p1");
        PodcastService podcasts = PlayerJobsTest.run(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        System.out.println("playing: " + car.app.getSelectedPodcast().getTitle() + " " + PlayerJobsTest.player(podcasts).getState());

        car.callback("onPause");
        PlayerJobsTest.run(podcasts, "ACTION_PLAYER_STOP");
        System.out.println("paused: " + car.app.getSelectedPodcast().getTitle() + " " + PlayerJobsTest.player(podcasts).getState());
    }
}
