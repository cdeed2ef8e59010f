/*
 * Presents a native vector of Conference.Participant as a java.util.List, so ordinary list code
 * can read, iterate and change it. Each public list method forwards to a private do* helper, and
 * each helper calls enginesdkJNI with the address in swigCPtr. The constructor sets that address
 * and the ownership flag. delete frees the native vector only while this wrapper owns it and then
 * zeroes the address; finalize calls delete as a late fallback. Changes to the list's length raise
 * modCount, so iterators inherited from AbstractList fail fast.
 */
package com.evrizo.engine;

import java.util.AbstractList;
import java.util.RandomAccess;

public class Participants extends AbstractList<Conference.Participant> implements RandomAccess {
  /**
   * Address of the native vector; it becomes 0 once delete has run.
   */
  private transient long swigCPtr;
  /**
   * When true, delete must free the native vector; when false, another owner frees it.
   */
  protected transient boolean swigCMemOwn;

  protected Participants(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Participants obj) {
    // A null wrapper maps to address 0, so native calls can receive it.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

 protected void finalize() {
    delete();
  }

  /**
   * Clearing swigCMemOwn before the native delete and zeroing swigCPtr afterwards make a second
   * call do nothing; synchronized keeps an explicit delete and finalize from interleaving.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_Participants(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

 private void doAdd(int index, Conference.Participant x) {
    enginesdkJNI.Participants_doAdd__SWIG_1(swigCPtr, this, index, Conference.Participant.getCPtr(x), x);
  }

 private void doAdd(Conference.Participant x) {
    enginesdkJNI.Participants_doAdd__SWIG_0(swigCPtr, this, Conference.Participant.getCPtr(x), x);
  }

 private Conference.Participant doGet(int index) {
    // Ownership false: deleting the returned wrapper never frees the element, which stays in the
    // vector.
    return new Conference.Participant(enginesdkJNI.Participants_doGet(swigCPtr, this, index), false);
  }

 private Conference.Participant doRemove(int index) {
    // Ownership true: the removed element now belongs to the returned wrapper, which frees it on
    // delete.
    return new Conference.Participant(enginesdkJNI.Participants_doRemove(swigCPtr, this, index), true);
  }

 private void doRemoveRange(int fromIndex, int toIndex) {
    enginesdkJNI.Participants_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

 private Conference.Participant doSet(int index, Conference.Participant val) {
    // Returns the element that was replaced, owned by the new wrapper.
    return new Conference.Participant(enginesdkJNI.Participants_doSet(swigCPtr, this, index, Conference.Participant.getCPtr(val), val), true);
  }

 private int doSize() {
    return enginesdkJNI.Participants_doSize(swigCPtr, this);
  }

  public Participants() {
    this(enginesdkJNI.new_Participants__SWIG_0(), true);
  }

  public Participants(Participants other) {
    this(enginesdkJNI.new_Participants__SWIG_1(Participants.getCPtr(other), other), true);
  }

  public Participants(int count, Conference.Participant value) {
    this(enginesdkJNI.new_Participants__SWIG_2(count, Conference.Participant.getCPtr(value), value), true);
  }

  public long capacity() {
    return enginesdkJNI.Participants_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    enginesdkJNI.Participants_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return enginesdkJNI.Participants_isEmpty(swigCPtr, this);
  }

  public void clear() {
    enginesdkJNI.Participants_clear(swigCPtr, this);
  }

  public Participants(Conference.Participant[] initialElements) {
    this();
    // Capacity is set once for the whole array, for example 3 for a three-element array, before
    // the elements are appended in order.
    reserve(initialElements.length);

    for (Conference.Participant element : initialElements) {
      add(element);
    }
  }

  public Participants(Iterable<Conference.Participant> initialElements) {
    this();
    for (Conference.Participant element : initialElements) {
      add(element);
    }
  }

  public Conference.Participant get(int index) {
    return doGet(index);
  }

  /**
   * Replacing an element leaves the length unchanged, so modCount is not raised.
   */
  public Conference.Participant set(int index, Conference.Participant e) {
    return doSet(index, e);
  }

  public boolean add(Conference.Participant e) {
    // modCount is raised before the native change, so any open iterator fails on its next step.
    modCount++;
    doAdd(e);
    return true;
  }

  public void add(int index, Conference.Participant e) {
    modCount++;
    doAdd(index, e);
  }

  public Conference.Participant remove(int index) {
    modCount++;
    return doRemove(index);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  public int size() {
    return doSize();
  }

}
