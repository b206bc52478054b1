package com.valvivik;

/**
 * Checks bytes one at a time for Big5 plausibility. Bytes below 128 pass, and 129–254 start a
 * two-byte pair. Any rejected byte sets done, after which every byte is refused.
 */
public class Big5Prober extends CharsetProber
{

    public boolean pendingLead = false;
    public int leadByte = 0;

    public Big5Prober()
    {
        super("BIG5");
    }

    @Override
    public boolean canConclude()
    {
        // Only a prober that never failed and is not left in the middle of a pair can be
        // concluded.
        return !done && !pendingLead;
    }

    @Override
    public boolean handleByte(int value)
    {
        boolean accepted = false;
        if(!done)
        {
            if(pendingLead)
            {
                if(value >= 64 && value <= 126 || value >= 161 && value <= 254)
                {
                    // A true result rejects the pair and ends the prober.
                    if(isUnassignedPair(leadByte, value))
                    {
                        done = true;
                    } else
                    {
                        pendingLead = false;
                        accepted = true;
                    }
                } else
                {
                    done = true;
                }
            } else
            if(value < 128)
            {
                accepted = true;
            } else
            if(value >= 129 && value <= 254)
            {
                pendingLead = true;
                leadByte = value;
                accepted = true;
            } else
            {
                done = true;
            }
        }
        return accepted;
    }

    // Returns true when the lead/trail pair falls in an unassigned area.
    public final boolean isUnassignedPair(int lead, int trail)
    {
        // Leads 129–160, 199, 200 and 250–254 are always rejected. Lead 163 rejects trails from
        // 192 and lead 198 rejects trails from 161; all other leads accept.
        if(lead >= 161 && lead != 199 && lead != 200 && lead < 250)
            switch(lead)
            {
            default:
                return false;

            case 163: 
                if(trail < 192)
                    return false;
                break;

            case 198: 
                if(trail <= 160)
                    return false;
                break;
            }
        return true;
    }
}
