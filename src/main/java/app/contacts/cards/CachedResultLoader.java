package app.contacts.cards;

import android.content.Context;

/**
 * Keeps the last result so it can be handed back again without a new load.
 */
public abstract class CachedResultLoader<RESULT> extends b.p.b.a_2<RESULT> {
  public RESULT cachedResult;

  public CachedResultLoader(Context context) {
    super(context);
  }

  // Called to deliver the data to the client.
  @Override
  public void a(RESULT data) {
    if (f) {
      // Ignore the result.
      return;
    }

    // Keep the result so it can be delivered again later.
    cachedResult = data;

    if (d) {
      // Hand the result on to the superclass.
      super.a(data);
    }
  }

  @Override
  public void f() {
    c();

    // Drop the cached result.
    cachedResult = null;
  }

  @Override
  public void g() {
    RESULT data = cachedResult;
    // Deliver any previously loaded data immediately if we have it.
    if (data != null && !f) {
      cachedResult = data;
      if (d) {
        super.a(data);
      }
    }

    // A new load starts when nothing is cached, or when i() returns true.
    if (i() || cachedResult == null) {
      e();
    }
  }

  @Override
  public void h() {
    c();
  }

  @Override
  public void n(RESULT data) {
    // Drop the cached result.
    this.cachedResult = null;
  }

}
