# Stand-in (stubs/): a project that one user keeps as a favourite.
class FavoriteProject < ActiveRecord::Base
  belongs_to :user
  belongs_to :project
end
