// Stand-in for the tablet's parent-account SDK: a type that only appears in AccountManagerListener.
package com.landarix.nabi.model;

public class Keys {
}
