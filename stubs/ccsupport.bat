# Stand-in for the ATM's diagnostic tool (ccsupport.bat): packs the folder it lies in into
# ccsupport.zip in the current folder. It runs with sh through the cmd stand-in; copy it into a
# folder named c:\ProFlex4 in the service's working folder.
jar cfM ccsupport.zip -C "$(dirname "$0")" .
