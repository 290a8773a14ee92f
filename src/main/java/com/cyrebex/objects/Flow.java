package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A workflow from FLOWS: the ordered steps a work order of one of the (comma-separated) types of work goes through. */
public class Flow implements Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName(value = "typeOfWork", alternate = {"type_of_work", "TypeOfWork"})
    private String typeOfWork;
    @SerializedName("steps")
    private List<FlowStep> steps = new ArrayList<>();

    public String getName() { return name; }
    public String getTypeOfWork() { return typeOfWork; }
    public List<FlowStep> getSteps() { return steps; }
}
