package com.ixledex.app;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * Desired fullscreen settings used to pick among the display modes the desktop offers. The no-arg
 * and boolean constructors leave bitDepth and refreshRate at 0. Only -1 disables their filters.
 */
public class FullscreenMode
{
    private boolean fullscreen;
    private Size resolution;
    
    /**
     * Number of bit per pixel. -1 means any value.
     */
    public int bitDepth;
    
    /**
     * Number of Hertz. -1 means any value.
     */
    public int refreshRate;

    /**
     * Search display modes closest to the desired settings. Desired mode may not be matched exactly.
     * 
     * @param displayModes - List of desktop possibilities.
     * @param desiredDisplayMode - Returned alone if not fullscreen, and gives the resolution if none is set.
     * @param width - Getter function to extract value of displaymode.
     * @param height - Getter function to extract value of displaymode.
     * @param bitsPerPixel - Getter function to extract value of displaymode.
     * @param frequencyRate - Getter function to extract value of displaymode.
     * 
     * @return List of display modes matching the closest resolution, bit depth and refresh rate.
     */
    public <DisplayMode> List<DisplayMode> searchClosest(Iterable<DisplayMode> displayModes, DisplayMode desiredDisplayMode, ToIntFunction<DisplayMode> width, ToIntFunction<DisplayMode> height, ToIntFunction<DisplayMode> bitsPerPixel, ToIntFunction<DisplayMode> frequencyRate)
    {
        // In windowed mode, the desired mode is returned as is, with no filtering.
        if(fullscreen == false)
            return Collections.singletonList(desiredDisplayMode);
        
        List<DisplayMode> modes = new ArrayList<>();
        displayModes.forEach(modes::add);
        
        // The filters narrow the list in a fixed order: resolution, then bit depth, then refresh
        // rate. Depth is therefore chosen only among modes of the chosen resolution. With no
        // resolution set, only modes exactly matching the desired mode's size survive, which can
        // leave the list empty.
        modes = filterByResolution(modes, width, height, resolution == null ? 
                new Size(width.applyAsInt(desiredDisplayMode), height.applyAsInt(desiredDisplayMode)) : 
                findClosestResolution(modes, width, height, resolution));
        
        if(bitDepth != -1)
            modes = filterBy(modes, bitsPerPixel, findClosest(modes, bitsPerPixel, bitDepth));
        
        if(refreshRate != -1)
            modes = filterBy(modes, frequencyRate, findClosest(modes, frequencyRate, refreshRate));
        
        return modes;
    }

    /**
     * Uses squared distance, and on a tie the first mode wins. Example: for 1280x720, the mode
     * 1280x800 scores 0²+80²=6400 and 1366x768 scores 86²+48²=9700, so 1280x800 is chosen.
     */
    public static <DisplayMode> Size findClosestResolution(List<DisplayMode> displayModes, ToIntFunction<DisplayMode> width, ToIntFunction<DisplayMode> height, Size resolution)
    {
        DisplayMode closest = null;
        int closetDiff = Integer.MAX_VALUE;
        
        for(DisplayMode mode : displayModes)
        {
            int diffX = MathFunc.abs(resolution.getWidth() - width.applyAsInt(mode));
            int diffY = MathFunc.abs(resolution.getHeight() - height.applyAsInt(mode));
            
            int sumDiff;
            if((sumDiff = diffX * diffX + diffY * diffY) < closetDiff)
            {
                closetDiff = sumDiff;
                closest = mode;
            }
        }
        
        return new Size(width.applyAsInt(closest), height.applyAsInt(closest));
    }

    public static <DisplayMode> List<DisplayMode> filterByResolution(List<DisplayMode> modes, ToIntFunction<DisplayMode> width, ToIntFunction<DisplayMode> height, Size resolution)
    {
        return modes.stream().filter(m -> 
                width.applyAsInt(m) == resolution.getWidth() && 
                height.applyAsInt(m) == resolution.getHeight() ? true : false
                ).collect(Collectors.toList());
    }
    
    /**
     * Returns the closest value, not a mode, and -1 for an empty list. Example: desire 60 with
     * values 59 and 75 gives 59. On a tie the earlier value wins.
     */
    public static <DisplayMode> int findClosest(List<DisplayMode> modes, ToIntFunction<DisplayMode> parameter, int desire)
    {
        int closetDiff = Integer.MAX_VALUE;
        int closest = -1;
        
        for(DisplayMode mode : modes)
        {
            int val = parameter.applyAsInt(mode);
            int diff;
            if((diff = MathFunc.abs(desire - val)) < closetDiff)
            {
                closetDiff = diff;
                closest = val;
            }
        }
        
        return closest;
    }

    public static <DisplayMode> List<DisplayMode> filterBy(List<DisplayMode> modes, ToIntFunction<DisplayMode> parameter, int closest)
    {
        // Keeps every mode with that value, so several modes can remain.
        return modes.stream().filter(m -> 
                parameter.applyAsInt(m) == closest ? true : false
                ).collect(Collectors.toList());
    }

    
    public FullscreenMode()
    {
    }

    /**
     * Create display mode.
     * 
     * @param fullscreen
     * @param resolution - Size of screen.
     * @param bitDepth - Bit per pixel for colors.
     * @param refreshRate - Display update frequency in Hertz.
     */
    public FullscreenMode(boolean fullscreen, Size resolution, int bitDepth, int refreshRate)
    {
        this.fullscreen = fullscreen;
        this.resolution = resolution;
        this.bitDepth = bitDepth;
        this.refreshRate = refreshRate;
    }
    
    public FullscreenMode(boolean fullscreen)
    {
        this.fullscreen = fullscreen;
    }

    public boolean isFullscreen()
    {
        return fullscreen;
    }

    public Size getResolution()
    {
        return resolution;
    }

    public int getBitDepth()
    {
        return bitDepth;
    }

    public int getRefreshRate()
    {
        return refreshRate;
    }

    public void setFullscreen(boolean fullscreen)
    {
        this.fullscreen = fullscreen;
    }

    public void setResolution(Size resolution)
    {
        this.resolution = resolution;
    }

    public void setBitDepth(int bitDepth)
    {
        this.bitDepth = bitDepth;
    }

    public void setRefreshRate(int refreshRate)
    {
        this.refreshRate = refreshRate;
    }
    
}
