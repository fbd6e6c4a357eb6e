package com.qiyukf.unicorn.util.richtext;

import java.util.List;

/**
 * Told which option of a clickable option list the user tapped.
 */
public interface OptionClickListener {
    /**
     * index points into options, the list as it was shown.
     */
    void onOptionClick(List<String> options, int index);
}
