/*
 * Wraps a list of workflow steps as a Collection and adds Parcelable support. Each overridden
 * Collection operation delegates to the wrapped list, which is used as given, so changes made
 * through this wrapper and through the original list affect each other. Parcelling writes the list
 * as a typed list and rebuilds it through WorkflowStep.CREATOR.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class WorkflowSteps implements Collection<WorkflowStep>, Parcelable {

    public final List<WorkflowStep> steps;

    public WorkflowSteps(List<WorkflowStep> steps) {
        // Stores the caller's list without copying, so the caller's list is shared.
        this.steps = steps;
    }

    @Override
    public Iterator<WorkflowStep> iterator() {
        return steps.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each step is written with its own writeToParcel. This must stay paired with
        // createTypedArrayList in the Parcel constructor.
        dest.writeTypedList(steps);
    }

    @Override
    public int size() {
        return steps.size();
    }

    @Override
    public Object[] toArray() {
        return steps.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return steps.toArray(a);
    }

    @Override
    public boolean add(WorkflowStep step) {
        return steps.add(step);
    }

    @Override
    public boolean remove(Object o) {
        return steps.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return steps.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends WorkflowStep> c) {
        return steps.addAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return steps.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return steps.retainAll(c);
    }

    @Override
    public void clear() {
        steps.clear();
    }

    @Override
    public boolean contains(Object o) {
        return steps.contains(o);
    }

    @Override
    public boolean isEmpty() {
        return steps.isEmpty();
    }

    public WorkflowSteps(Parcel in) {
        // Rebuilds the steps in their written order into a new ArrayList.
        steps = in.createTypedArrayList(WorkflowStep.CREATOR);
    }

    public static final Parcelable.Creator<WorkflowSteps> CREATOR = new Creator<WorkflowSteps>() {
        @Override
        public WorkflowSteps createFromParcel(Parcel source) {
            return new WorkflowSteps(source);
        }

        @Override
        public WorkflowSteps[] newArray(int size) {
            return new WorkflowSteps[size];
        }
    };
}
