package tv.fenlebex.library.managers.messaging.model.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.messaging.model.CommandType;

/**
 * Message body of a COMMAND_INVOKE message: the command and its arguments (the media id first).
 */
public class Command implements Serializable
{
    @SerializedName("command") private CommandType type;

    @SerializedName("arguments") private List<String> arguments;

    public CommandType getType()
    {
        return type;
    }

    public List<String> getArguments()
    {
        return arguments;
    }

    @Override
    public String toString()
    {
        return String.format("Command [type: %s, arguments: %s]", type, arguments);
    }
}
