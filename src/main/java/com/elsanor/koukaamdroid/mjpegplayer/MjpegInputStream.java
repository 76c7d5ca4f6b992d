/*
 * Reads one JPEG frame at a time from an MJPEG stream and decodes it into a Bitmap. readMjpegFrame
 * takes the bytes before the start-of-image marker as a header and parses the frame length from
 * it. If no length is found, searchContentLength scans for the end-of-image marker and buffers the
 * chunks it reads. getContent then reads the frame from the stream or joins those chunks.
 */
package com.elsanor.koukaamdroid.mjpegplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elsanor.koukaamdroid.common.Messenger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Properties;

/** MJPEG input stream reader */
public class MjpegInputStream extends DataInputStream
{
  /**
   * Limit on how far any scan reads ahead; it is also the mark limit and buffer size, which lets
   * reset go back over such a scan.
   */
  private static final int FRAME_MAX_LENGTH = 40000;
  private int mContentLength = -1;
  private LinkedList<byte[]> contentBuffers = new LinkedList<byte[]>();

  /**
   * Constructor binding to input stream
   * @param in input stream
   */
  public MjpegInputStream(InputStream in) {
    super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
  }

  /**
   * Returns end position of the searched sequence
   * @throws IOException
   */
  private int getEndOfSeqeunce(DataInputStream in, byte[] sequence) throws IOException {
    // Returns the number of bytes consumed through the last sequence byte, or -1 if no match is
    // found within FRAME_MAX_LENGTH bytes; readUnsignedByte throws EOFException if the stream ends
    // first.
    int seqIndex = 0;
    byte c;
    for(int i=0; i < FRAME_MAX_LENGTH; i++) {
      c = (byte) in.readUnsignedByte();
      if(c == sequence[seqIndex]) {
        seqIndex++;
        if(seqIndex == sequence.length) return i + 1;
      } else seqIndex = 0;
    }
    return -1;
  }

  /**
   * Returns start position of the searched sequence
   * @throws IOException
   */
  private int getStartOfSequence(DataInputStream in, byte[] sequence)
    throws IOException
  {
    int end = getEndOfSeqeunce(in, sequence);
    return (end < 0) ? (-1) : (end - sequence.length);
  }

  private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 }; // Start of image marker
  private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 }; // End of image marker
  private final String CONTENT_LENGTH = "Content-Length"; // Attribute Content-Length
  private final String CONTENT_LENGTH2 = "Content-length"; // Attribute Content-Length v2

  private int parseContentLength(byte[] headerBytes)
    throws IOException, NumberFormatException
  {
    ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
    Properties props = new Properties();
    // Properties splits a line such as "Content-Length: 5120" at the colon into key and value.
    props.load(headerIn);
    String contentLengthString = props.getProperty( CONTENT_LENGTH);
    if( contentLengthString == null) contentLengthString = props.getProperty( "DataLen");
    if( contentLengthString == null) contentLengthString = props.getProperty( CONTENT_LENGTH2);
    if( contentLengthString == null)
    {
      Messenger.warning( "MjpegInputStream:readMjpegFrame", "Missing Content-Length attribute.");
    }
    // With no attribute found, parseInt receives null and throws NumberFormatException, which
    // readMjpegFrame catches to start the marker search.
    return Integer.parseInt( contentLengthString);
  }

  private int getEOFMarkerPos( byte[] frameData, byte[] sequence)
  {
    int seqIndex = 0;
    for(int i=0; i < frameData.length; i++) {
      if(frameData[i] == sequence[seqIndex]) {
        seqIndex++;
        // Returns the index just past the marker, which is the frame length including the marker:
        // marker bytes at 998 and 999 give 1000.
        if(seqIndex == sequence.length) return i + 1;
      } else seqIndex = 0;
    }
    return -1;
  }

  private int searchContentLength() throws IOException
  {
    mark( FRAME_MAX_LENGTH);
    int contentLength = 0;
    while( true)
    {
      byte[] frameData = new byte[FRAME_MAX_LENGTH];
      // If the marker is missing from a full chunk, the whole chunk is kept and the mark moves to
      // its end; a marker ending at 1200 in the second chunk gives 41200.
      readFully(frameData);
      int pos = getEOFMarkerPos( frameData, EOF_MARKER);
      if(pos >= 0)
      {
        contentLength += pos;
        // Once chunks are buffered, the partial last chunk is kept and the stream moves just past
        // the frame; a frame ending in the first chunk is re-read later from the caller's mark.
        if( !contentBuffers.isEmpty())
        {
          byte[] validFrameData = new byte[pos];
          System.arraycopy( frameData, 0, validFrameData, 0, validFrameData.length);
          contentBuffers.add( validFrameData);
          reset();
          skip( pos);
          mark( FRAME_MAX_LENGTH);
        }
        return contentLength;
      }
      contentBuffers.add( frameData);
      contentLength += frameData.length;
      mark( FRAME_MAX_LENGTH);
    }
  }

  private byte[] getContent() throws IOException
  {
    byte[] frameData = new byte[mContentLength];
    // With no buffered chunks the frame is read directly; otherwise the chunks total
    // mContentLength and are cleared for the next frame.
    if( contentBuffers.isEmpty()) readFully(frameData);
    else
    {
      int index = 0;
      for( byte[] b:contentBuffers)
      {
        System.arraycopy( b, 0, frameData, index, b.length);
        index += b.length;
      }
      contentBuffers.clear();
    }
    return frameData;
  }

  /**
   * Reads MJPEG frame.
   * @return bitmap corresponding to a MJPEG frame
   * @throws IOException
   */
  public Bitmap readMjpegFrame() throws IOException {
    // However long the header, the start of image is searched for within FRAME_MAX_LENGTH bytes.
    mark(FRAME_MAX_LENGTH);
    int headerLen = getStartOfSequence(this, SOI_MARKER);
    // Returns to the mark so the header can be read again; headerLen counts the bytes before the
    // marker.
    reset();
    if(headerLen < 0) throw new IOException("No start of image marker in the part.");
    byte[] header = new byte[headerLen];
    readFully(header);
    mark( FRAME_MAX_LENGTH);
    try {
      mContentLength = parseContentLength(header);
    } catch (NumberFormatException nfe) {
      Messenger.warning( "MjpegInputStream:readMjpegFrame",
                        "Searching for EOF_MARKER to get Content-Length. "+
                        "("+nfe.getMessage()+")");
      mContentLength = searchContentLength();
      Messenger.info( "MjpegInputStream:readMjpegFrame", "Detected Contet-Length: "+mContentLength);
    }
    // Goes back to the frame start, or past the frame after a multi-chunk search, whose bytes are
    // already in contentBuffers.
    reset();
    byte[] frameData = getContent();
    Bitmap bmp = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
    // decodeByteArray returns null for undecodable data; after a warning, that null is returned to
    // the caller.
    if( bmp == null)
      Messenger.warning( "MjpegInputStream:readMjpegFrame", "Bitmap decoding failed. Data size: "+frameData.length);
    return bmp;
  }

}
