package com.elvozo.app.editor;

import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * The shared undo/redo engine. {@link EditOp}s are pushed here; undo/redo moves ops between the
 * two lists and replays them (unapply/reapply). A new push clears the redo list.
 */
public final class EditStack {

  public interface Listener {
    void onStackChanged(boolean canUndo, boolean canRedo);
  }

  private final ArrayList<EditOp> undoList = new ArrayList<>();
  private final ArrayList<EditOp> redoList = new ArrayList<>();
  private Listener listener;

  public void setListener(Listener l) { this.listener = l; }

  public void push(EditOp op) {
    if (op == null) return;
    // A new edit invalidates the redo history, so redo ops are recycled and dropped before the
    // push.
    clearRedo();
    undoList.add(op);
    notifyChanged();
  }

  public boolean undo(EditorView view) {
    if (undoList.isEmpty()) return false;
    // Undo takes the most recent op (end of the list), so undo and redo are both last-in,
    // first-out.
    EditOp op = undoList.remove(undoList.size() - 1);
    op.onUnapplied(view);
    redoList.add(op);
    notifyChanged();
    return true;
  }

  public boolean redo(EditorView view) {
    if (redoList.isEmpty()) return false;
    EditOp op = redoList.remove(redoList.size() - 1);
    op.onReapplied(view);
    undoList.add(op);
    notifyChanged();
    return true;
  }

  public boolean canUndo() { return !undoList.isEmpty(); }
  public boolean canRedo() { return !redoList.isEmpty(); }

  /** Highest op {@code seq} currently in either list (0 when empty). */
  long highestSeq() {
    // Starts at 0, so with empty lists, or only non-positive seqs, the result is 0.
    long max = 0;
    for (EditOp o : undoList) max = Math.max(max, o.seq);
    for (EditOp o : redoList) max = Math.max(max, o.seq);
    return max;
  }

  /** Undo everything whose seq is above {@code floor} and drop such ops from the redo list. */
  void revertSince(long floor, EditorView view) {
    while (!undoList.isEmpty()) {
      EditOp top = undoList.get(undoList.size() - 1);
      // Stops at the first op at or below floor, so deeper ops stay applied even if their seq is
      // above floor.
      if (top.seq <= floor) break;
      // Each undo moves the op onto the redo list and notifies; the loop below then drops those
      // ops again.
      undo(view);
    }
    // Iterates backwards so remove(i) never shifts an index not yet visited.
    for (int i = redoList.size() - 1; i >= 0; i--) {
      if (redoList.get(i).seq > floor) redoList.remove(i);
    }
    notifyChanged();
  }

  public int size() { return undoList.size(); }

  public EditOp get(int index) { return undoList.get(index); }

  /** Clear everything and notify. */
  public void clear() {
    recycleAll(undoList);
    undoList.clear();
    clearRedo();
    notifyChanged();
  }

  private void clearRedo() {
    recycleAll(redoList);
    redoList.clear();
  }

  /** Post-concat {@code concat} onto the drawMatrix of every op whose {@code seq < beforeSeq},
      in BOTH lists. */
  void transformCohort(long beforeSeq, Matrix concat) {
    for (EditOp op : undoList) {
      // Only ops strictly older than beforeSeq are moved; postConcat applies concat after each
      // op's existing matrix.
      if (op.seq < beforeSeq) op.drawMatrix.postConcat(concat);
    }
    for (EditOp op : redoList) {
      if (op.seq < beforeSeq) op.drawMatrix.postConcat(concat);
    }
  }

  private void recycleAll(ArrayList<EditOp> list) {
    for (EditOp op : list) {
      op.recycle();
    }
  }

  private void notifyChanged() {
    if (listener != null) {
      listener.onStackChanged(canUndo(), canRedo());
    }
  }
}
