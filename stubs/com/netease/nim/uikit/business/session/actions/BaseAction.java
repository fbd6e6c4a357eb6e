// Stand-in for the IM UI kit's input-panel action.
package com.netease.nim.uikit.business.session.actions;

import java.io.Serializable;

public abstract class BaseAction implements Serializable {
}
