/*
 * Stand-in for the ijkplayer media data source interface: the shape MediaPlayerWrapper implements
 * for asset files. The stand-in player records a data source but never reads it.
 */
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {

    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
