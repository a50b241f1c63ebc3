package evmebex.apps.mustangproject.enginestatapp;

/**
 * One sensor puck's state: its address and name, the counters MainActivity keeps for its adverts,
 * and the readings decoded from them.
 */
public class Puck {
    public String Address;
    public String Name;

    public int Sequence;
    public int PrevSequence;
    public int RecvCount;
    public int PrevCount;
    public int UniqueCount;
    public int LostCount;
    public int LostAdv;
    public int IdleCount;

    public int MeasurementMode;

    public float EngineSpeed;
    public float Temperature;
    public float Vacuum;
    public int OilStatus;
    public int OilIndicatorStatus;
    public float Battery;
    public float Terminal;

    public int HRM_State;
    public int HRM_Rate;
    public int HRM_PrevSample;
    public int[] HRM_Sample;
}
