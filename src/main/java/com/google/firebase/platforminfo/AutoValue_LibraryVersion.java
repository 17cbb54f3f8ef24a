/*
 * Value type for one library entry. It holds two required strings that are compared, hashed and
 * printed field by field, so two entries with the same name and version become one element of a
 * HashSet.
 */
package com.google.firebase.platforminfo;

/** A library entry made of a library name and a version. */
public final class AutoValue_LibraryVersion extends LibraryVersion {
  public final String libraryName;
  public final String version;

  /**
   * Rejects a null name or version up front, so equals, hashCode and toString never meet a null
   * field.
   */
  public AutoValue_LibraryVersion(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      // Entries are equal only when both the name and the version match exactly, with case
      // counted.
      return libraryName.equals(((AutoValue_LibraryVersion) that).libraryName) && version.equals(((AutoValue_LibraryVersion) that).version);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes both fields so that entries equal by name and version also hash alike.
    return (libraryName.hashCode() ^ 1000003) * 1000003 ^ version.hashCode();
  }

  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + libraryName + ", version=" + version + "}";
  }
}
