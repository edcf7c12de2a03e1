package com.evtetec.istorytime.database.model;

/**
 * An instance of this class represents a Child in the current logged on Parent's Bookshelf environment. */
public class Child {
}
