# Stand-in (stubs/): an issue that one user keeps as a favourite.
class FavoriteIssue < ActiveRecord::Base
  belongs_to :user
  belongs_to :issue
end
