/*
 * Plain holder for a gamer's name and two key strings, each starting empty rather than null.
 */
package teldetra.conqueror;

public class GamerInfo 
{
    public String msName;
    public String msGamerKey;
    public String msUniqueKey;
    
    public GamerInfo()
    {
        msName          = new String();
        msGamerKey      = new String();        
        msUniqueKey     = new String();
    }
}
