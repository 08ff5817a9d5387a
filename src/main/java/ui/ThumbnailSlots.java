/*
 * Gives access to eight thumbnail views through one fixed numbered getter per slot, from 1 to 8,
 * so adding a slot means adding a method.
 */
package ui;

public interface ThumbnailSlots {
    com.gallavio.client.ui.view.ThumbnailView getThumbnailView1();

    com.gallavio.client.ui.view.ThumbnailView getThumbnailView2();

    com.gallavio.client.ui.view.ThumbnailView getThumbnailView3();

    com.gallavio.client.ui.view.ThumbnailView getThumbnailView4();

    com.gallavio.client.ui.view.ThumbnailView getThumbnailView5();

    com.gallavio.client.ui.view.ThumbnailView getThumbnailView6();

    com.gallavio.client.ui.view.ThumbnailView getThumbnailView7();

    com.gallavio.client.ui.view.ThumbnailView getThumbnailView8();
}
