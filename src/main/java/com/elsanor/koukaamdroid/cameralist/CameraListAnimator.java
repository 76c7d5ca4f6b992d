/*
 * Animates a camera row moving from one list position to another. When the destination row is on
 * screen, that row is drawn at the old row's place and slides back to its own. Otherwise an item
 * outside the list is filled with the row's data and slides between two computed tops, shown while
 * the animation runs and hidden when it ends. Positions are list positions and become child
 * indexes once the first visible position is subtracted. mark is passed to isPresent as a data
 * position.
 */
package com.elsanor.koukaamdroid.cameralist;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.elsanor.koukaamdroid.CameraList;

class CameraListAnimator
{
    private CameraListAdapter adapter;

    private ListView list;

    private View animatedCameraListItem;

    CameraListAnimator(ListView list, View animatedListItem, CameraListAdapter adapter)
    {
        this.list = list;

        this.adapter = adapter;

        this.animatedCameraListItem = animatedListItem;
    }

    void animate(int fromListPos, int toListPos, int mark)
    {
        if(fromListPos != toListPos)
        {
            // getChildAt returns null for a position outside the visible range, and that null
            // selects the external animation.
            View targetView = list.getChildAt(toListPos - list.getFirstVisiblePosition());

            if(targetView == null)
            {
                animateInExternal(fromListPos, toListPos, mark);
            }
            else
            {
                animateInList(targetView, fromListPos, toListPos, mark);
            }
        }
    }

    private void animateInExternal(int fromListPos, int toListPos, int mark)
    {
        /*
         * The external item is not a child of the list, so its views are filled here directly
         */

        adapter.setViewData(toListPos, animatedCameraListItem, false);

        /*
         * Calculate current top and target top
         */
        int currentTop = getTop(fromListPos, mark);

        int targetTop = getTop(toListPos, mark);

        // Moves only along Y, from an offset of currentTop to one of targetTop pixels relative to
        // the overlay's own layout position.
        Animation animation = new TranslateAnimation(0, 0, currentTop, targetTop);
        animation.setDuration(CameraListAnimator.ANIMATION_TIME);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                    animatedCameraListItem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                    animatedCameraListItem.setVisibility(View.GONE);
            }
        });

        animatedCameraListItem.startAnimation(animation);
    }

    private void animateInList(View targetView, int fromListPos, int toListPos, int mark)
    {
        View currentView = list.getChildAt(fromListPos - list.getFirstVisiblePosition());

        int currentHeight = currentView.getHeight();
        int targetHeight = targetView.getHeight();

        int heightOffset = 0;

        /**
         * If camera is moving from lower position to upper and currentHeight > targetHeight
         * then we need to add this height offset to current top to animate correctly.
         */
        if(fromListPos < toListPos)
        {
            // Example: moving from 2 to 5 with heights 120 and 80 adds 40 to the start offset; a
            // move toward a smaller position never adds an offset.
            if(currentHeight > targetHeight)
            {
                heightOffset = currentHeight - targetHeight;
            }
        }

        // Example: with the old row's top at 300 and the target top at 100, the target starts
        // drawn 200 pixels lower and ends at offset 0, its real place.
        Animation animation = new TranslateAnimation(0, 0,
                currentView.getTop() - targetView.getTop() + heightOffset, 0);
        animation.setDuration(CameraListAnimator.ANIMATION_TIME);
        targetView.startAnimation(animation);
    }

    private static final int ANIMATION_TIME = 300; // milliseconds

    private int getTop(int cameraPosition, int mark)
    {
        View targetView = list.getChildAt(cameraPosition - list.getFirstVisiblePosition());

        if(targetView != null)
        {
            return targetView.getTop();
        }
        else
        {
            // For a row that is not on screen, the top is one item height above the list when the
            // camera at mark is present, and the list's bottom otherwise.
            return adapter.isPresent(mark) ?
                    list.getTop() - CameraList.CAMERA_LIST_ITEM_HEIGHT_PX
                    : list.getBottom();
        }
    }
}
