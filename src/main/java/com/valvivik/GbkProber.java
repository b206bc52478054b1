package com.valvivik;

/**
 * Uses the same two-byte state machine as Big5Prober, with GBK ranges: lead bytes 129–254 and
 * trail bytes 64–254 except 127.
 */
public class GbkProber extends CharsetProber
{

    public boolean pendingLead = false;
    public int leadByte = 0;

    public GbkProber()
    {
        super("GBK");
    }

    @Override
    public boolean canConclude()
    {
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
                if(value >= 64 && value <= 254 && value != 127)
                {
                    // A true result rejects the pair and ends the prober; it is not a match.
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
        // Only leads 161–175, 215 and 248–254 can reject a trail; every other lead accepts. For
        // example, lead 161 rejects trails below 161, lead 164 accepts only 161–243, and lead 215
        // rejects 250–254. Leads 170–175 and 248–254 reject every trail up to 160.
        switch(lead)
        {
        case 161:
            if(trail >= 161)
                return false;
            break;

        case 162:
            if(trail >= 161 && (trail <= 170 || trail >= 177) && trail != 228 && trail != 239 && trail != 240 && trail != 253 && trail != 254)
                return false;
            break;

        case 163:
            if(trail >= 160)
                return false;
            break;

        case 164:
            if(trail >= 161 && trail <= 243)
                return false;
            break;

        case 165:
            if(trail >= 161 && trail <= 246)
                return false;
            break;

        case 166:
            if(trail >= 161 && (trail <= 184 || trail >= 193) && trail <= 245)
                return false;
            break;

        case 167:
            if(trail >= 161 && (trail <= 193 || trail >= 209) && trail <= 242)
                return false;
            break;

        case 168:
            if((trail <= 149 || trail >= 161) && (trail <= 192 || trail >= 197) && trail <= 233)
                return false;
            break;

        case 169:
            if(trail != 88 && trail != 91 && (trail <= 92 || trail >= 96) && (trail <= 150 || trail >= 164) && trail <= 239)
                return false;
            break;

        case 215:
            if(trail <= 249)
                return false;
            break;

        case 170:
        case 171:
        case 172:
        case 173:
        case 174:
        case 175:
        case 248:
        case 249:
        case 250:
        case 251:
        case 252:
        case 253:
        case 254:
            if(trail <= 160)
                return false;
            break;

        default:
            return false;
        }
        return true;
    }
}
