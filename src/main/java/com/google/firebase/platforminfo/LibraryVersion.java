package com.google.firebase.platforminfo;

/** Base type of a registered library entry. */
public abstract class LibraryVersion {}
