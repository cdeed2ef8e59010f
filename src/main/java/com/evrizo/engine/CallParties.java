/*
 * Presents a native list of CallParty objects as a java.util.List. AbstractList supplies
 * iteration, search and equality on top of get, set, add, remove and size, each of which calls the
 * bridge. Structural changes bump modCount so AbstractList iterators can detect them. Element
 * wrappers differ in ownership: get() returns a wrapper that does not own its element, while
 * remove() and set() hand back wrappers that own the element they return.
 */
package com.evrizo.engine;

import java.util.AbstractList;
import java.util.RandomAccess;

public class CallParties extends AbstractList<CallParty> implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallParties(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  private void doAdd(CallParty x) {
  enginesdkJNI.CallParties_doAdd__SWIG_0(swigCPtr, this, CallParty.getCPtr(x), x);
}

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_CallParties(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void removeRange(int fromIndex, int toIndex) {
    // Counted as a structural change before the native range removal.
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  private void doAdd(int index, CallParty x) {
  enginesdkJNI.CallParties_doAdd__SWIG_1(swigCPtr, this, index, CallParty.getCPtr(x), x);
}

  public CallParty get(int index) {
    return doGet(index);
  }

  public CallParty remove(int index) {
    modCount++;
    return doRemove(index);
  }

  public CallParty set(int index, CallParty e) {
    return doSet(index, e);
  }

  public boolean add(CallParty e) {
    modCount++;
    doAdd(e);
    return true;
  }

  public CallParties(CallParty[] initialElements) {
    this();
    // Asks the native list to reserve room for every element before the adds.
    reserve(initialElements.length);

    for (CallParty element : initialElements) {
        add(element);
    }
  }

  public void add(int index, CallParty e) {
    modCount++;
    doAdd(index, e);
  }

  public CallParties(Iterable<CallParty> initialElements) {
    this();
    // Unlike the array constructor, no reserve happens here because the count is not known in
    // advance.
    for (CallParty element : initialElements) {
        add(element);
    }
  }

  public CallParties() {
    this(enginesdkJNI.new_CallParties__SWIG_0(), true);
  }

  public CallParties(CallParties other) {
    this(enginesdkJNI.new_CallParties__SWIG_1(CallParties.getCPtr(other), other), true);
  }

  public CallParties(int count, CallParty value) {
    this(enginesdkJNI.new_CallParties__SWIG_2(count, CallParty.getCPtr(value), value), true);
  }

  private CallParty doGet(int index) {
  // Ownership false, so deleting or finalizing this wrapper never frees the element.
  return new CallParty(enginesdkJNI.CallParties_doGet(swigCPtr, this, index), false);
}

  private CallParty doRemove(int index) {
  // Ownership true: the wrapper for the removed element frees it on delete() or finalize().
  return new CallParty(enginesdkJNI.CallParties_doRemove(swigCPtr, this, index), true);
}

  private void doRemoveRange(int fromIndex, int toIndex) {
  enginesdkJNI.CallParties_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
}

  private CallParty doSet(int index, CallParty e) {
  // The returned wrapper, for the element the bridge reports back, also owns its native object.
  return new CallParty(enginesdkJNI.CallParties_doSet(swigCPtr, this, index, CallParty.getCPtr(e), e), true);
}

  private int doSize() {
  return enginesdkJNI.CallParties_doSize(swigCPtr, this);
}

  protected static long getCPtr(CallParties obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public long capacity() {
    return enginesdkJNI.CallParties_capacity(swigCPtr, this);
  }

  public void clear() {
    enginesdkJNI.CallParties_clear(swigCPtr, this);
  }

  protected void finalize() {
    delete();
  }

  public boolean isEmpty() {
    return enginesdkJNI.CallParties_isEmpty(swigCPtr, this);
  }

  public void reserve(long n) {
    enginesdkJNI.CallParties_reserve(swigCPtr, this, n);
  }

  public int size() {
    return doSize();
  }

}
