/*
 * Declares a raw ArrayList subtype with no added members.
 */
package com.dalrolia.smallapp.viewer.task;

import java.util.ArrayList;

public class UriList extends ArrayList {

}
