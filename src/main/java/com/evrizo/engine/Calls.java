/*
 * Presents a list of Call handles behind swigCPtr as a java.util List. AbstractList builds
 * iteration, contains, indexOf and similar methods on top of get, set, add, remove and size, and
 * each of those forwards to a private do* method that calls enginesdkJNI. add, remove and
 * removeRange bump modCount, so AbstractList iterators fail fast on structural changes made
 * through this object.
 */
package com.evrizo.engine;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.RandomAccess;

public class Calls extends AbstractList<Call> implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Calls(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Calls obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_Calls(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Calls(Iterable<Call> list) {
    // Starts from an owned empty list via this(), then appends the elements in iteration order. A
    // null list throws NullPointerException at iterator().
    this();
    Iterator<Call> it = list.iterator();
    while (it.hasNext()) add(it.next());
  }

  public Calls(Call[] initialElements) {
    this();
    // reserve runs before the elements are appended in array order. An empty array reserves 0 and
    // leaves the list empty.
    reserve(initialElements.length);

    for (Call element : initialElements) {
      add(element);
    }
  }

  public long capacity() {
    return enginesdkJNI.Calls_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    enginesdkJNI.Calls_reserve(swigCPtr, this, n);
  }

  public Calls() {
    this(enginesdkJNI.new_Calls__SWIG_0(), true);
  }

  public Calls(Calls other) {
    this(enginesdkJNI.new_Calls__SWIG_1(Calls.getCPtr(other), other), true);
  }

  public Calls(int count, Call value) {
    this(enginesdkJNI.new_Calls__SWIG_2(count, Call.getCPtr(value), value), true);
  }

  public boolean isEmpty() {
    return enginesdkJNI.Calls_isEmpty(swigCPtr, this);
  }

  public void clear() {
    enginesdkJNI.Calls_clear(swigCPtr, this);
  }

  private void doAdd(Call x) {
    enginesdkJNI.Calls_doAdd__SWIG_0(swigCPtr, this, Call.getCPtr(x), x);
  }

  private void doAdd(int index, Call x) {
    enginesdkJNI.Calls_doAdd__SWIG_1(swigCPtr, this, index, Call.getCPtr(x), x);
  }

  private Call doRemove(int index) {
    long cPtr = enginesdkJNI.Calls_doRemove(swigCPtr, this, index);
    // Returned elements are non-owning Call wrappers, so reading or removing one never frees the
    // call from the Java side. A 0 handle comes back as null.
    return (cPtr == 0) ? null  : new Call(cPtr, false);
  }

  private Call doGet(int index) {
    long cPtr = enginesdkJNI.Calls_doGet(swigCPtr, this, index);
    return (cPtr == 0) ? null : new Call(cPtr, false);
  }

  private Call doSet(int index, Call val) {
    // As with doGet, the returned Call does not own its handle, and 0 maps to null.
    long cPtr = enginesdkJNI.Calls_doSet(swigCPtr, this, index, Call.getCPtr(val), val);
    return (cPtr == 0) ? null : new Call(cPtr, false);
  }

  private int doSize() {
    return enginesdkJNI.Calls_doSize(swigCPtr, this);
  }

  public Call get(int index) {
    return doGet(index);
  }

  public Call set(int index, Call e) {
    // Does not touch modCount, because replacing an element leaves the size unchanged, as the
    // AbstractList contract expects.
    return doSet(index, e);
  }

  public Call remove(int index) {
      // modCount is raised before the removal, so an open iterator sees the change even if the
      // removal then throws.
      modCount++;
    return doRemove(index);
  }

  public void add(int index, Call e) {
      modCount++;
    doAdd(index, e);
  }

  public int size() {
    return doSize();
  }

  public boolean add(Call e) {
      modCount++;
    doAdd(e);
    return true;
  }

  protected void removeRange(int fromIndex, int toIndex) {
    // subList(from, to).clear() reaches this method, which sends the whole range to enginesdkJNI
    // in one call instead of removing elements one at a time.
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    enginesdkJNI.Calls_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
