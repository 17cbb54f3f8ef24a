package b.e.b.o;

/** A library entry made of a library name and a version. */
public final class a_2 extends e {
  public final String a;
  public final String b_4;

  /**
   * Rejects a null name or version up front, so equals, hashCode and toString never meet a null
   * field.
   */
  public a_2(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.a = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.b_4 = version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof e) {
      e that = (e) o;
      return a.equals(((a_2) that).a) && b_4.equals(((a_2) that).b_4);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes both fields so that entries equal by name and version also hash alike.
    return (a.hashCode() ^ 1000003) * 1000003 ^ b_4.hashCode();
  }

  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + a + ", version=" + b_4 + "}";
  }
}
