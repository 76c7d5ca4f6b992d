/*
 * Lays out a given number of equally sized picture tiles on the display and derives, for each
 * tile, rectangles for drawing, for touch hit-testing and for an enlarged selected view.
 * setConfiguration must run first: it stores the display metrics and calls calculate, which fills
 * rects and adjustedRects. The hit-test methods read adjustedRects, while the selected rectangles
 * are computed on first request and cached per index.
 */
package com.elsanor.koukaamdroid.mjpegplayer;

import android.graphics.Rect;

import com.elsanor.koukaamdroid.common.Coordinate;

import java.util.ArrayList;

/**
 *  The class is used for calculating rectangles on the screen
 */
public class GridCalculator
{
  private int dispWidth;
  private int dispHeight;
  private float heightRatio;
  private float widthRatio;
  /**
   * Minimum pixel area of a selected tile: the configured area times density squared, so 100000 at
   * density 1.5 gives 225000.
   */
  private double minArea;
  private float displayDensity;
  private int optionsMenuHeight;
  private float border;
  private ArrayList<Rect> rects;
  /**
   * Grid cells; cells on the outer rows and columns are stretched to the display edges, and these
   * are the rectangles used for hit-testing.
   */
  private ArrayList<Rect> adjustedRects;
  private ArrayList<Rect> selectedRects;
  private ArrayList<Rect> selectedRectsWithMenu;
  private Rect fullScreenRect;
  private Coordinate<Integer> rectDim;

  /**
   * Sets display parameters
   * @param dispWidth display screen width
   * @param dispHeight dispay screen height
   * @param itemNum item numbers to be structured
   * @param itemRatio item width/height ratio
   * @param minMidpArea minimum mini picture area
   * @param displayDensity screen display density
   * @param optionsMenuHeight height of options menu
   * @param border minimzed picture border size
   */
  public void setConfiguration( int dispWidth, int dispHeight, int itemNum,
                                float itemRatio, double minMidpArea,
                                float displayDensity, int optionsMenuHeight,
                                int border)
  {
    this.dispWidth = dispWidth;
    this.dispHeight = dispHeight;
    heightRatio = 1/itemRatio;
    widthRatio = itemRatio;
    minArea = minMidpArea*displayDensity*displayDensity;
    this.displayDensity = displayDensity;
    this.optionsMenuHeight = optionsMenuHeight;
    this.border = border*displayDensity;
    calculate( itemNum);
  }

  /**
   * Return rectangle with a given row/column position.
   * @param index position
   * @return rectangle with a given row/column position
   */
  public Rect getRect( int index){return adjustedRects.get( index);}

  /**
   * Returns a first rectangle with index containing given coordinate.
   * @param x x coordinate
   * @param y y coordinate
   * @return rectangle with index containing given coordinate
   */
  public int getContainingRectIndex( int x, int y)
  {
    for( int i = 0; i < adjustedRects.size(); i++)
    {
      // Android's Rect.contains excludes the right and bottom edges, so a point on a shared edge
      // belongs to the cell to its right or below. In the 2x2 layout traced in calculate, point
      // (500, 300) gives 3; a point in no cell gives -1.
      if( adjustedRects.get( i).contains( x, y)) return i;
    }
    return -1;
  }

  /**
   * Returns adjusted rectangle with a given row/column position with size
   * increased up to the minArea
   * @param position rectangle position
   * @return adjusted rectangle
   */
  public Rect getSelectedRect(int position)
  {
    // Computed once per index; later calls return the same cached Rect object, so modifying it
    // changes the cache.
    if( selectedRects.get( position) == null)
    {
      Rect actRect = new Rect( rects.get( position));
      if( actRect.width() * actRect.height() < minArea)
      {
        double aspectRatio = (double)actRect.width()/(double)actRect.height();
        // Widht estimation with keeping the ratio
        int newWidth = (int)Math.sqrt( minArea * aspectRatio);
        int newHeight = (int)(newWidth/aspectRatio);
        Rect adjustedRect = adjustedRects.get( position);
        // The grown rectangle is never smaller than its grid cell in either direction; each
        // correction rescales the other side to keep the ratio.
        if( newWidth < adjustedRect.width())
        {
          newWidth = adjustedRect.width();
          newHeight = (int)(newWidth/aspectRatio);
        }
        if( newHeight < adjustedRect.height())
        {
          newHeight = adjustedRect.height();
          newWidth = (int)(newHeight*aspectRatio);
        }
        // If both sides exceed the display, the whole display is used; if only one does, it is
        // clamped and the other side is recomputed from minArea, which changes the ratio.
        if( newWidth > dispWidth && newHeight > dispHeight)
        {
          newWidth = dispWidth;
          newHeight = dispHeight;
        }
        else
          if( newWidth > dispWidth)
          {
            newWidth = dispWidth;
            newHeight = (int)(minArea/newWidth);
          }
          else
            if( newHeight > dispHeight)
            {
              newHeight = dispHeight;
              newWidth = (int)(minArea/newHeight);
            }
        // Growth is symmetric about the centre, so the example tile (40,0,360,240) becomes
        // (-73,-85,473,325).
        int shiftX = (newWidth-actRect.width())/2;
        int shiftY = (newHeight-actRect.height())/2;
        actRect.left -= shiftX;
        actRect.right += shiftX;
        actRect.top -= shiftY;
        actRect.bottom += shiftY;
        // The following shifts slide the rectangle back inside the display without resizing it;
        // the example ends at (0,0,546,410).
        if( actRect.right > dispWidth)
        {
          int shift = (actRect.right-dispWidth);
          actRect.right -= shift;
          actRect.left -= shift;
        }
        if( actRect.bottom > dispHeight)
        {
          int shift = (actRect.bottom-dispHeight);
          actRect.bottom -= shift;
          actRect.top -= shift;
        }
        if( actRect.left < 0)
        {
          int shift = -actRect.left;
          actRect.left += shift;
          actRect.right += shift;
        }
        if( actRect.top < 0)
        {
          int shift = -actRect.top;
          actRect.top += shift;
          actRect.bottom += shift;
        }
        // A rectangle that is still larger than the display after sliding cannot fit, so the
        // full-screen rectangle is used instead.
        if( actRect.right > dispWidth || actRect.bottom > dispHeight)
        {
          actRect = getFullScreenRect();
        }
      }
      selectedRects.set( position, actRect);
    }
    return selectedRects.get( position);
  }

  /**
   * Returns rectangle with a given row/column position adjusted to minimal menu size
   * @param position rectangle position
   * @return adjusted rectangle
   */
  public Rect getSelectedRectWithMenu(int position)
  {
    if( selectedRectsWithMenu.get( position) == null)
    {
      Rect actRect = getSelectedRect( position);
      // Only a rectangle reaching into the options-menu band at the bottom is moved up, keeping
      // its size; it is copied first because getSelectedRect returns its cached object.
      if( actRect.bottom > dispHeight - optionsMenuHeight)
      {
        actRect = new Rect( actRect);
        int diff = actRect.bottom - (dispHeight - optionsMenuHeight);
        actRect.bottom -= diff;
        actRect.top -= diff;
        // The upward move stops at the top edge, so a tall rectangle may still reach into the menu
        // band.
        if( actRect.top < 0)
        {
          actRect.bottom += -actRect.top;
          actRect.top = 0;
        }
      }

      selectedRectsWithMenu.set( position, actRect);
    }
    return selectedRectsWithMenu.get( position);
  }

  /**
   * Returns full screen rectangle
   */
  public Rect getFullScreenRect() {return fullScreenRect;}

  /**
   * Returns list of rectangles with indexes stored in source rectangle
   * @param srcRect source rectangle
   * @return list of rectangles with indexes stored in source rectangle
   */
  public ArrayList<Integer> getOverlayedRectIndexes( Rect srcRect)
  {
    ArrayList<Integer> ret = new ArrayList<Integer>();
    for( int i = 0; i < adjustedRects.size(); i++)
    {
      Rect actRect = adjustedRects.get( i);
      // A cell is reported when any of its four corners lies inside srcRect; a corner lying
      // exactly on srcRect's right or bottom edge does not count.
      if( srcRect.contains( actRect.left, actRect.top) ||
          srcRect.contains( actRect.right, actRect.top) ||
          srcRect.contains( actRect.right, actRect.bottom) ||
          srcRect.contains( actRect.left, actRect.bottom))
          ret.add( Integer.valueOf( i));
    }
    return ret;
  }

  /**
   * Calculates rectangles.
   * @param itemNum items number to be structured
   */
  private void calculate( int itemNum)
  {
    // With no display size or no items nothing is recomputed, and the lists from any earlier
    // configuration stay as they were.
    if( dispWidth <= 0 || dispHeight <= 0 || itemNum <= 0) return;
    rects = new ArrayList<Rect>();
    adjustedRects = new ArrayList<Rect>();
    selectedRects = new ArrayList<Rect>();
    selectedRectsWithMenu = new ArrayList<Rect>();
    fullScreenRect = new Rect( 0, 0, dispWidth, dispHeight);
    if( itemNum == 1)
    {
      rectDim = new Coordinate<Integer>( dispWidth, dispHeight);
      rects.add( fullScreenRect);
      selectedRects.add( fullScreenRect);
      selectedRectsWithMenu.add( fullScreenRect);
    }
    long maxAreaCovered = 0;
    int rows = 0, columns = 0;
    rectDim = new Coordinate<Integer>( 0, 0);
    // at first search for rows number orientation
    for( int j = 1; j <= itemNum; j++)
    {
      // Row-wise search: with j rows, ceil(itemNum/j) tiles share the width and the ratio gives
      // the height, and the loop stops once the rows no longer fit. For 4 tiles at ratio 4/3 on
      // 800x480, j=1 gives 200x150, scoring 120000, and j=2 would need 600 rows of pixels.
      int inRow = (int)Math.ceil( (float) itemNum/(float)j);
      int width = dispWidth / inRow;
      int height = (int)(width*heightRatio);
      if( j * height > dispHeight) break;
      long areaCovered = width*height*itemNum;
      if( maxAreaCovered < areaCovered)
      {
        maxAreaCovered = areaCovered;
        rows = j;
        columns = inRow;
        rectDim.x = width;
        rectDim.y = height;
      }
    }
    // loop for searching for columns number orientation
    for( int j = 1; j <= itemNum; j++)
    {
      // Column-wise search, the mirror case. In the example j=2 gives 320x240 tiles scoring
      // 307200, so the grid becomes 2 rows by 2 columns.
      int inCol = (int)Math.ceil( (float) itemNum/(float)j);
      int height = dispHeight / inCol;
      int width = (int)(height*widthRatio);
      if( j * width > dispWidth) break;
      long areaCovered = width*height*itemNum;
      if( maxAreaCovered < areaCovered)
      {
        maxAreaCovered = areaCovered;
        rows = inCol;
        columns = j;
        rectDim.x = width;
        rectDim.y = height;
      }
    }
    if( maxAreaCovered > 0)
    {
      // Cells divide the display after the borders between them are subtracted; the division
      // remainders become shiftX and shiftY to centre the grid. With border 0 each example cell is
      // 400x240 and both shifts are 0.
      int borderInt = Math.round( border);
      Coordinate<Integer> newRectDim =
          new Coordinate<Integer>( 0, 0);
      newRectDim.x =
          (dispWidth-(columns-1)*borderInt)/columns;
      newRectDim.y =
          (dispHeight-(rows-1)*borderInt)/rows;
      int shiftX = (dispWidth-(newRectDim.x*columns+
                               (columns-1)*borderInt))/2;
      int shiftY = (dispHeight-(newRectDim.y*rows+
                                (rows-1)*borderInt))/2;
      for( int i = 0; i < itemNum; i ++)
      {
        int left = newRectDim.x*(i % columns)+
                   (i % columns)*borderInt+shiftX;
        int top = newRectDim.y*(i / columns)+
                 (i / columns)*borderInt+shiftY;
        int right = left + newRectDim.x;
        int bottom = top + newRectDim.y;
        // Cells on the outer edges are stretched to the display edge, absorbing the centring
        // shift; example cell 3 becomes (400,240,800,480).
        if( i % columns == 0)
        {
          left = 0;
        }
        if( i < columns)
        {
          top = 0;
        }
        if( i % columns == columns-1)
        {
          right = dispWidth;
        }
        if( i >= (rows-1)*columns)
        {
          bottom = dispHeight;
        }
        // The drawn tile has rectDim size and is centred in the cell before stretching: cell 0
        // (0,0,400,240) holds tile (40,0,360,240).
        rects.add( new Rect( left+newRectDim.x/2-rectDim.x/2,
                             top+newRectDim.y/2-rectDim.y/2,
                             left+newRectDim.x/2+rectDim.x/2,
                             top+newRectDim.y/2+rectDim.y/2));
        adjustedRects.add( new Rect( left, top, right, bottom));
        selectedRects.add( null);
        selectedRectsWithMenu.add( null);
      }
    }
  }
}
